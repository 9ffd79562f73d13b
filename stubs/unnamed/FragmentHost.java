package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

import androidx.activity.OnBackPressedDispatcher;

/**
 * Stand-in for AndroidX's FragmentManager, as far as back handling goes: a back stack whose top
 * entry a back press pops, the popped entries' states dropped from the store.
 */
public class FragmentHost {
    public final BackCallback backCallback = new BackCallback();
    public final ArrayList<Object> pendingRecords = new ArrayList<>();
    public final ArrayList<Object> pendingPops = new ArrayList<>();
    public final ArrayList<Object> backStack = new ArrayList<>();
    public final Store fragmentStore = new Store();
    public boolean executing;
    public OnBackPressedDispatcher backDispatcher;

    public static final class Store {
        public final HashMap<Object, Object> activeEntries = new HashMap<>();
    }

    public FragmentHost(OnBackPressedDispatcher backDispatcher) {
        this.backDispatcher = backDispatcher;
        backCallback.fragmentManager = this;
    }

    /** Nothing is queued in this stand-in: every transaction runs at once. */
    public void runPendingActions(boolean allowStateLoss) {
    }

    public void prepareActions(boolean allowStateLoss) {
        pendingRecords.clear();
        pendingPops.clear();
    }

    public void executeRecords(ArrayList<Object> records, ArrayList<Object> pops) {
        for (int i = 0; i < records.size(); i++) {
            if (Boolean.TRUE.equals(pops.get(i))) {
                fragmentStore.activeEntries.put(records.get(i), null);
            }
        }
    }

    public void finishExecuting() {
        executing = false;
        pendingRecords.clear();
        pendingPops.clear();
    }

    public void updateBackCallback() {
        backCallback.enabled = !backStack.isEmpty();
    }
}
