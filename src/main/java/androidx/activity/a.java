package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import unnamed.DrawExecutor;
import unnamed.DrawnReporter;
import unnamed.HostActivity;
import unnamed.ServiceConnectRunnable;

/**
 * Holds one runnable until the decor view's next draw, then detaches itself as a draw listener
 * once fully drawn has been reported or the deadline passes.
 */
public final class a implements DrawExecutor, ViewTreeObserver.OnDrawListener, Runnable {

    public Runnable b;
    public final HostActivity d;
    public final long a;
    public boolean c;

    public a(HostActivity componentActivity) {
        this.d = componentActivity;
        // Deadline is 10000 ms (10 s) after construction, measured on the uptime clock.
        this.a = SystemClock.uptimeMillis() + 10000;
        this.c = false;
    }

    public final void execute(Runnable runnable) {
        b = runnable;
        View decorView = d.getWindow().getDecorView();
        // Forces a redraw so onDraw runs the runnable; invalidate() is used only on the main
        // thread, postInvalidate() from any other.
        if (c) {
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
        Runnable runnable = b;
        if (runnable != null) {
            runnable.run();
            // Cleared after running so a later draw never runs it twice.
            b = null;
            DrawnReporter fullyDrawnReporter = d.mFullyDrawnReporter;
            boolean reported;
            synchronized (fullyDrawnReporter.lock) {
                reported = fullyDrawnReporter.fullyDrawnReported;
            }
            if (reported) {
                c = false;
                // Detaching is posted instead of done here, because a draw listener cannot be
                // removed while onDraw is being dispatched.
                d.getWindow().getDecorView().post(this);
            }
        } else if (SystemClock.uptimeMillis() > a) {
            c = false;
            d.getWindow().getDecorView().post(this);
        }
    }

    public final void run() {
        ViewTreeObserver viewTreeObserver = d.getWindow().getDecorView().getViewTreeObserver();
        viewTreeObserver.removeOnDrawListener(this);
    }
}
