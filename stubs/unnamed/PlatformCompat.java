package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;

import androidx.core.content.ContextCompat;

/** Stand-in for the API 26+ platform calls the app makes. */
public final class PlatformCompat {
    private PlatformCompat() {
    }

    /** A waveform that repeats from its start until cancelled. */
    public static VibrationEffect createWaveform(long[] timings) {
        return VibrationEffect.createWaveform(timings, 0);
    }

    public static void startServiceInForeground(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
