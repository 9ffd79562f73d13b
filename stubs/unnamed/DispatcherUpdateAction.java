package unnamed;

import androidx.activity.b;

/** Stand-in for AndroidX's enabled-changed hook: kind 0 recomputes the dispatcher's state. */
public final class DispatcherUpdateAction implements Runnable {
    private final b dispatcher;

    public DispatcherUpdateAction(b dispatcher, byte kind) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        dispatcher.d();
    }
}
