/*
 * Plays the default ringtone on a loop with a repeating vibration for an incoming call, and stops
 * both. Start and stop share the mediaPlayer and vibrator fields. Stopping releases them and sets
 * them to null, so the next start builds fresh instances.
 */
package com.zenbera.lumacall;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

public class CallSoundManager {

    private static final String TAG = "CallSoundManager";
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    /**
     * Each field is set to null in finally, so even when stop, reset, release or cancel throws, it
     * no longer points at a released or failed object. With both fields null, the call does
     * nothing.
     */
    public void detenerTimbreYVibracion() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Error deteniendo sonido: " + e.getMessage());
            } finally {
                mediaPlayer = null;
            }
        }

        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
                Log.e(TAG, "Error deteniendo vibración: " + e.getMessage());
            } finally {
                vibrator = null;
            }
        }
    }

    public void iniciarTimbreYVibracion(Context context) {
        // Returns early while a player is still playing, so repeated incoming-call events do not
        // start a second ringtone.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return;
        }

        // Sound and vibration sit in separate try blocks, so a failure to load or play the
        // ringtone still lets vibration start.
        try {
            Uri sonidoLlamada = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, sonidoLlamada);

            AudioAttributes atributos = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(atributos);
            mediaPlayer.setLooping(true);
            // prepare() loads the source synchronously and must complete before start().
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "Error iniciando sonido de llamada: " + e.getMessage());
        }

        try {
            // From API 31 the vibrator comes from VibratorManager; older versions get it from
            // VIBRATOR_SERVICE directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vibratorManager != null) {
                    vibrator = vibratorManager.getDefaultVibrator();
                }
            } else {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            if (vibrator != null && vibrator.hasVibrator()) {
                // 0 ms delay, 1000 ms on, 1000 ms off. In both calls, repeat index 0 restarts the
                // pattern until cancel().
                long[] patronVibracion = {0, 1000, 1000};
                // VibrationEffect exists from API 26; earlier versions use the long-array overload
                // with the same repeat index.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect effect = VibrationEffect.createWaveform(patronVibracion, 0);
                    vibrator.vibrate(effect);
                } else {
                    vibrator.vibrate(patronVibracion, 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error iniciando vibración: " + e.getMessage());
        }
    }
}
