package androidx.activity;

import androidx.lifecycle.Lifecycle;

import unnamed.BackCallback;

/**
 * Stand-in for AndroidX's lifecycle-bound cancellable: the callback joins the dispatcher's deque
 * at once and leaves it on cancel().
 */
public final class OnBackPressedDispatcher$LifecycleOnBackPressedCancellable {
    private final OnBackPressedDispatcher dispatcher;
    private final BackCallback callback;

    public OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(OnBackPressedDispatcher dispatcher, Lifecycle lifecycle, BackCallback callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
        dispatcher.onBackPressedCallbacks.add(callback);
    }

    public void cancel() {
        dispatcher.onBackPressedCallbacks.remove(callback);
        callback.cancellables.remove(this);
        if (callback.cancelAction != null) {
            callback.cancelAction.run();
        }
    }
}
