package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AndroidX's OnBackPressedCallback, as a fragment host registers it. */
public class BackCallback {
    public boolean enabled;
    public final List<Object> cancellables = new ArrayList<>();
    public Runnable cancelAction;
    public FragmentHost fragmentManager;
}
