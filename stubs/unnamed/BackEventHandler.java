package unnamed;

import android.window.BackEvent;

import java.util.function.Consumer;

import androidx.activity.OnBackPressedDispatcher;

/**
 * Stand-in for AndroidX's back-event lambdas: kind 0 (started) keeps the newest enabled callback
 * as the one in progress; kind 1 (progressed) has nothing to forward it to.
 */
public final class BackEventHandler implements Consumer<BackEvent> {
    private final OnBackPressedDispatcher dispatcher;
    private final byte kind;

    public BackEventHandler(OnBackPressedDispatcher dispatcher, byte kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void accept(BackEvent event) {
        if (kind != 0) {
            return;
        }
        dispatcher.inProgressCallback = null;
        for (int i = dispatcher.onBackPressedCallbacks.size() - 1; i >= 0; i--) {
            if (dispatcher.onBackPressedCallbacks.get(i).enabled) {
                dispatcher.inProgressCallback = dispatcher.onBackPressedCallbacks.get(i);
                return;
            }
        }
    }
}
