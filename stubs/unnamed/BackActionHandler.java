package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/** Stand-in for AndroidX's back-action lambdas: kinds 0 and 2 invoke back, kind 1 cancels it. */
public final class BackActionHandler implements Runnable {
    private final OnBackPressedDispatcher dispatcher;
    private final byte kind;

    public BackActionHandler(OnBackPressedDispatcher dispatcher, byte kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            dispatcher.inProgressCallback = null;
        } else {
            dispatcher.onBackPressed();
        }
    }
}
