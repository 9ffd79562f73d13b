package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.a;
import androidx.activity.b;

/**
 * Stand-in for AndroidX's ComponentActivity: back presses go through the project's own
 * androidx.activity.b, whose fallback is the platform's default back; reportFullyDrawn goes through
 * androidx.activity.a and marks mFullyDrawnReporter reported on the next frame.
 */
public class HostActivity extends Activity {

    public final DrawnReporter mFullyDrawnReporter = new DrawnReporter();
    private final b backDispatcher = new b(() -> HostActivity.super.onBackPressed());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            backDispatcher.e = getOnBackInvokedDispatcher();
        }
    }

    @Override
    public void onBackPressed() {
        backDispatcher.b();
    }

    @Override
    public void reportFullyDrawn() {
        new a(this).execute(() -> {
            synchronized (mFullyDrawnReporter.lock) {
                mFullyDrawnReporter.fullyDrawnReported = true;
            }
            HostActivity.super.reportFullyDrawn();
        });
    }
}
