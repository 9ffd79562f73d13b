package unnamed;

import android.app.Activity;

/** Stand-in for the lock-screen window calls of API 27+. */
public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void showWhenLocked(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
