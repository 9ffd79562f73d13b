/*
 * Turns a BackActionHandler into a platform back callback and passes registration and removal
 * straight to the platform dispatcher.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Stand-in for AndroidX's Api33Impl: the platform's OnBackInvokedDispatcher calls. */
public final class BackCallbacks {
    public static final BackCallbacks INSTANCE = new BackCallbacks();

    public OnBackInvokedCallback createCallback(BackActionHandler handler) {
        return handler::run;
    }

    public void register(OnBackInvokedDispatcher dispatcher, int priority, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(priority, callback);
    }

    public void unregister(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.unregisterOnBackInvokedCallback(callback);
    }
}
