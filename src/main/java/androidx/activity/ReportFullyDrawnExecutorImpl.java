/*
 * Runs a queued runnable on the next frame drawn by the activity's decor view. It detaches itself
 * as a draw listener once the activity's DrawnReporter shows a fully drawn report, or once the
 * watch window has passed with nothing queued. execute stores the runnable and requests a redraw,
 * onDraw consumes it, and run performs the detach.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import unnamed.DrawExecutor;
import unnamed.DrawnReporter;
import unnamed.HostActivity;
import unnamed.ServiceConnectRunnable;

public final class ReportFullyDrawnExecutorImpl implements DrawExecutor, ViewTreeObserver.OnDrawListener, Runnable {

    public Runnable currentRunnable;
    public final HostActivity activity;
    public final long endWatchTimeMillis;
    public boolean onDrawScheduled;

    public ReportFullyDrawnExecutorImpl(HostActivity componentActivity) {
        this.activity = componentActivity;
        // The watch window ends 10000 ms, ten seconds, after construction, measured on the uptime
        // clock.
        this.endWatchTimeMillis = SystemClock.uptimeMillis() + 10000;
        this.onDrawScheduled = false;
    }

    public final void execute(Runnable runnable) {
        currentRunnable = runnable;
        View decorView = activity.getWindow().getDecorView();
        if (onDrawScheduled) {
            // invalidate must be called on the UI thread; postInvalidate is the variant that may
            // be called from other threads.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                decorView.invalidate();
            } else {
                decorView.postInvalidate();
            }
        } else {
            decorView.postOnAnimation(new ServiceConnectRunnable(this, (byte) 3));
        }
    }

    public final void onDraw() {
        Runnable runnable = currentRunnable;
        if (runnable != null) {
            runnable.run();
            currentRunnable = null;
            DrawnReporter fullyDrawnReporter = activity.mFullyDrawnReporter;
            boolean reported;
            synchronized (fullyDrawnReporter.lock) {
                reported = fullyDrawnReporter.fullyDrawnReported;
            }
            if (reported) {
                onDrawScheduled = false;
                // ViewTreeObserver rejects removing an OnDrawListener from inside onDraw, so the
                // removal is posted to run after the draw pass.
                activity.getWindow().getDecorView().post(this);
            }
        } else if (SystemClock.uptimeMillis() > endWatchTimeMillis) {
            onDrawScheduled = false;
            activity.getWindow().getDecorView().post(this);
        }
    }

    public final void run() {
        ViewTreeObserver viewTreeObserver = activity.getWindow().getDecorView().getViewTreeObserver();
        viewTreeObserver.removeOnDrawListener(this);
    }
}
