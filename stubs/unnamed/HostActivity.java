package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.ReportFullyDrawnExecutorImpl;

/**
 * Stand-in for AndroidX's ComponentActivity: back presses go through the project's own
 * androidx.activity.OnBackPressedDispatcher, whose fallback is the platform's default back;
 * reportFullyDrawn goes through androidx.activity.ReportFullyDrawnExecutorImpl and marks
 * mFullyDrawnReporter reported on the next frame.
 */
public class HostActivity extends Activity {

    public final DrawnReporter mFullyDrawnReporter = new DrawnReporter();
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher(() -> HostActivity.super.onBackPressed());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            backDispatcher.invokedDispatcher = getOnBackInvokedDispatcher();
        }
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    @Override
    public void reportFullyDrawn() {
        new ReportFullyDrawnExecutorImpl(this).execute(() -> {
            synchronized (mFullyDrawnReporter.lock) {
                mFullyDrawnReporter.fullyDrawnReported = true;
            }
            HostActivity.super.reportFullyDrawn();
        });
    }
}
