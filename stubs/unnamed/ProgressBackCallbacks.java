package unnamed;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

/** Stand-in for AndroidX's Api34Impl: a platform OnBackAnimationCallback over the handlers. */
public final class ProgressBackCallbacks {
    public static final ProgressBackCallbacks INSTANCE = new ProgressBackCallbacks();

    public OnBackInvokedCallback createCallback(BackEventHandler started, BackEventHandler progressed,
                                                BackActionHandler invoked, BackActionHandler cancelled) {
        return new OnBackAnimationCallback() {
            @Override
            public void onBackStarted(BackEvent event) {
                // Passes the platform BackEvent itself, where AndroidX wraps it in BackEventCompat
                // first.
                started.accept(event);
            }

            @Override
            public void onBackProgressed(BackEvent event) {
                progressed.accept(event);
            }

            @Override
            public void onBackInvoked() {
                invoked.run();
            }

            @Override
            public void onBackCancelled() {
                cancelled.run();
            }
        };
    }
}
