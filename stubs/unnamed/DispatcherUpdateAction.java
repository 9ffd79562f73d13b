package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/** Stand-in for AndroidX's enabled-changed hook: kind 0 recomputes the dispatcher's state. */
public final class DispatcherUpdateAction implements Runnable {
    private final OnBackPressedDispatcher dispatcher;

    public DispatcherUpdateAction(OnBackPressedDispatcher dispatcher, byte kind) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.updateEnabledCallbacks();
    }
}
