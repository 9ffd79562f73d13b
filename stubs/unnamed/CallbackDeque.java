package unnamed;

import java.util.ArrayList;

/**
 * Stand-in for the deque of back callbacks that androidx.activity.OnBackPressedDispatcher walks,
 * oldest first.
 */
public final class CallbackDeque extends ArrayList<BackCallback> {
    public int count;

    @Override
    public boolean add(BackCallback callback) {
        count++;
        return super.add(callback);
    }

    @Override
    public boolean remove(Object callback) {
        boolean removed = super.remove(callback);
        if (removed) {
            count--;
        }
        return removed;
    }
}
