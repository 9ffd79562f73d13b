package unnamed;

import android.window.BackEvent;

import java.util.function.Consumer;

import androidx.activity.b;

/**
 * Stand-in for AndroidX's back-event lambdas: kind 0 (started) keeps the newest enabled callback
 * as the one in progress; kind 1 (progressed) has nothing to forward it to.
 */
public final class BackEventHandler implements Consumer<BackEvent> {
    private final b dispatcher;
    private final byte kind;

    public BackEventHandler(b dispatcher, byte kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void accept(BackEvent event) {
        if (kind != 0) {
            return;
        }
        dispatcher.c = null;
        for (int i = dispatcher.b.size() - 1; i >= 0; i--) {
            if (dispatcher.b.get(i).enabled) {
                dispatcher.c = dispatcher.b.get(i);
                return;
            }
        }
    }
}
