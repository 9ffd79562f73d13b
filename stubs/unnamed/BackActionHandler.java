package unnamed;

import androidx.activity.b;

/** Stand-in for AndroidX's back-action lambdas: kinds 0 and 2 invoke back, kind 1 cancels it. */
public final class BackActionHandler implements Runnable {
    private final b dispatcher;
    private final byte kind;

    public BackActionHandler(b dispatcher, byte kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            dispatcher.c = null;
        } else {
            dispatcher.b();
        }
    }
}
