/*
 * Drives LumaCallService under Robolectric through the helpers of AppTest. Each test first calls
 * verify with a phone number, then runs the service the app asked to start (or opens the console).
 * The checks look at the foreground notification, the recorded API requests, the service's
 * background looper, and the call states of the in-process SIP core. That core reports each state
 * change to its listeners at once, on the calling thread.
 */
package com.zenbera.lumacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.VibratorManager;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

public class ServiceTest extends AppTest {

    /**
     * String.valueOf turns a missing title into the text "null", so the equals test inside waitFor
     * fails quietly instead of throwing.
     */
    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void serviceGoesForegroundRegistersAndPings() {
        verify("3001234567");
        // The request count is taken before the service starts, so the later wait counts only
        // requests sent by the service and not those sent by verify.
        int beforePing = api.requests.size();
        LumaCallService s = startService(shadowOf(app).getNextStartedService());

        Notification notification = shadowOf(s).getLastForegroundNotification();
        assertEquals("LumaCall_VoIP_Channel", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The last foreground notification is fetched anew on each poll, so a notification posted
        // later with this title also ends the wait.
        waitFor(() -> title(shadowOf(s).getLastForegroundNotification()).equals("LumaCall Activo (Ext: 1101)"));
        waitFor(() -> api.requests.size() > beforePing && sent("numero_celular", "3001234567"));
    }

    @Test
    public void taskRemovalRestartsTheServiceAndDestroyStopsItsLoops() throws Exception {
        verify("3001234567");
        int beforePing = api.requests.size();
        LumaCallService s = startService(shadowOf(app).getNextStartedService());
        // The core and the first ping are awaited so that the background thread is running before
        // onTaskRemoved and destroy act on it.
        waitFor(() -> s.getLinphoneCore() != null && api.requests.size() > beforePing);
        Handler background = LumaCallService.getBackgroundHandler(s);

        s.onTaskRemoved(new Intent());
        // Removing the task must leave a new start request for the same service class.
        assertEquals(LumaCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The engine's thread is still at work (as inside iterate) when the service is destroyed.
        CountDownLatch working = new CountDownLatch(1);
        background.post(() -> {
            working.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        assertTrue(working.await(2, TimeUnit.SECONDS));
        // The posted task sleeps for 300 ms after the latch opens, so destroy runs while that task
        // is still on the thread. Because the thread must already be dead on the next lines,
        // destroy has to wait for the task to finish.
        service.destroy();
        assertNull(LumaCallService.getInstance());
        assertFalse(background.getLooper().getThread().isAlive());
        int requests = api.requests.size();
        // Idling five minutes of virtual time runs every delayed post on the main looper, so an
        // unchanged request count shows that no periodic ping is left scheduled.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertEquals(requests, api.requests.size());
    }

    @Test
    public void incomingCallRingsOpensTheConsoleAndIsAnsweredWithTheCallButton() {
        // Robolectric's MediaPlayer rejects a data source that has no registered info. This gives
        // the default ringtone a length of 30000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        LlamadasActivity screen = console("3001234567");
        Core core = service.get().getLinphoneCore();
        ShadowVibrator vibrator = shadowOf(((VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator());

        // The stub core creates the call in IncomingReceived from user 12999 and tells its
        // listeners on this thread, so the checks that follow need no waiting.
        core.receiveCall("sip:12999@127.0.0.1");
        assertTrue(vibrator.isVibrating());
        assertEquals("Llamada de: 12999", text(screen, R.id.tvDisplayExtension));
        Intent ringing = shadowOf(app).getNextStartedActivity();
        assertEquals("12999", ringing.getStringExtra("remitente"));
        console.newIntent(ringing);
        assertEquals("Llamando: 12999", text(screen, R.id.tvDisplayExtension));

        screen.findViewById(R.id.fabCall).performClick();
        // With the call ringing, the button answers it: the stub's accept moves the call through
        // Connected to StreamsRunning before the click returns.
        assertEquals(Call.State.StreamsRunning, core.getCalls()[0].getState());
        assertFalse(vibrator.isVibrating());
        List<RegistroLlamada> history = HistorialManager.obtenerHistorial(app);
        assertEquals("12999", history.get(0).getNumero());
        assertEquals("Portería", history.get(0).getNombre());
        assertFalse(history.get(0).isSaliente());

        // A call put on hold is hung up by the same button, not followed by a second call.
        core.getCalls()[0].pause();
        screen.findViewById(R.id.fabCall).performClick();
        // The stub removes a call only when it reaches Released, and inviteAddress would have
        // added one, so an empty array shows the paused call was terminated.
        assertEquals(0, core.getCalls().length);
    }
}
