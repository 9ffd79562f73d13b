/*
 * End-to-end tests of the console screen for a provisioned number: dial pad, shortcuts and call
 * button; the SIP status label as the account registers; the speaker toggle; the directory
 * downloaded from the server with its search filter; call history; exit; and fully-drawn reporting
 * followed by a back press. Most tests start from console(...) in the base class. The directory
 * test builds the screens itself so that the server is down when the service starts.
 */
package com.zenbera.lumacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.button.MaterialButton;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.linphone.core.AccountParams;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import webapi.ApiServer;

public class ConsoleTest extends AppTest {

    /**
     * Idling after the click lets posted work such as toasts and dialogs finish before the
     * assertions run.
     */
    private static void press(LlamadasActivity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * With a negative index the options dialog is returned without a click. Otherwise the item is
     * clicked and the newest dialog is returned: item 0 leads to the directory and item 1 to the
     * history.
     */
    private static AlertDialog openOption(LlamadasActivity screen, int which) {
        press(screen, R.id.fabHistory);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Opciones de Contacto", shadowOf(options).getTitle().toString());
        if (which < 0) {
            return options;
        }
        shadowOf(options).clickOnItem(which);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void dialPadShortcutsAndCallButtonPlaceAndHangUpACall() {
        LlamadasActivity screen = console("3001234567");
        Core core = service.get().getLinphoneCore();
        ViewGroup pad = screen.findViewById(R.id.gridDialpad);
        // After one delete the display reads "10", so children 0 and 10 each add one character
        // ("1", then "0") and the character added by child 11 is the one fabDelete removes.
        assertEquals(12, pad.getChildCount());

        press(screen, R.id.fabCall);
        // With an empty display the call button only shows a toast and creates no call.
        assertEquals("Marque una extensión o use el directorio", ShadowToast.getTextOfLatestToast());
        assertEquals(0, core.getCalls().length);

        pad.getChildAt(0).performClick();
        pad.getChildAt(10).performClick();
        pad.getChildAt(11).performClick();
        press(screen, R.id.fabDelete);
        assertEquals("10", text(screen, R.id.tvDisplayExtension));
        // The shortcut buttons replace the display instead of appending to it: "10" becomes
        // "12997", then "12999".
        press(screen, R.id.btnAdmin);
        assertEquals("12997", text(screen, R.id.tvDisplayExtension));
        press(screen, R.id.btnPorteria);
        assertEquals("12999", text(screen, R.id.tvDisplayExtension));

        press(screen, R.id.fabCall);
        assertEquals(Call.State.OutgoingRinging, core.getCurrentCall().getState());
        assertEquals("12999", core.getCurrentCall().getRemoteAddress().getUsername());
        // Entry 0 is the newest; the name "Portería" is stored with the call to 12999.
        RegistroLlamada logged = HistorialManager.obtenerHistorial(screen).get(0);
        assertTrue(logged.isSaliente());
        assertEquals("Portería", logged.getNombre());

        // Pressed again while a call exists, the same button hangs up and clears the display.
        press(screen, R.id.fabCall);
        assertEquals(0, core.getCalls().length);
        assertEquals("", text(screen, R.id.tvDisplayExtension));
    }

    @Test
    public void sipStatusFollowsRegistration() throws Exception {
        LlamadasActivity screen = console("3001234567");
        assertEquals("En Línea (127.0.0.1)", text(screen, R.id.tvEstadoSip));
        Core core = service.get().getLinphoneCore();
        // The engine's loop is held, on its own thread, so that each registration step can be seen.
        Handler loop = LumaCallService.getBackgroundHandler(service.get());
        CountDownLatch held = new CountDownLatch(1);
        loop.postAtFrontOfQueue(() -> {
            loop.removeCallbacksAndMessages(null);
            held.countDown();
        });
        assertTrue(held.await(2, TimeUnit.SECONDS));
        AccountParams params = core.createAccountParams();
        // The server rejects this identity. Each iterate() moves one step: first the "registering"
        // label, then the failure label and a toast with the status code and reason.
        params.setIdentityAddress(Factory.instance().createAddress("sip:9999@127.0.0.1"));
        params.setRegisterEnabled(true);
        core.addAccount(core.createAccount(params));

        core.iterate();
        assertEquals("Registrando en PBX...", text(screen, R.id.tvEstadoSip));
        core.iterate();
        assertEquals("Fallo SIP: Verifique Clave o Red", text(screen, R.id.tvEstadoSip));
        assertEquals("Error de registro: 401 Unauthorized", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakerSwitchesOutputModeAndIcon() {
        LlamadasActivity screen = console("3001234567");
        Core core = service.get().getLinphoneCore();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        MaterialButton speaker = screen.findViewById(R.id.btnSpeaker);

        // Switching on sets three things together: the core's output device, the audio mode
        // MODE_IN_COMMUNICATION with speakerphone on, and the ic_speaker icon.
        press(screen, R.id.btnSpeaker);
        assertEquals(AudioDevice.Type.Speaker, core.getOutputAudioDevice().getType());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_speaker, shadowOf(speaker.getIcon()).getCreatedFromResId());

        // Switching off reverses all three: earpiece, MODE_NORMAL, and the ic_speaker_off icon.
        press(screen, R.id.btnSpeaker);
        assertEquals(AudioDevice.Type.Earpiece, core.getOutputAudioDevice().getType());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_speaker_off, shadowOf(speaker.getIcon()).getCreatedFromResId());
    }

    @Test
    public void directoryComesFromTheServerFiltersAndFillsTheDisplay() throws Exception {
        MainActivity main = verify("3001234567");
        // The server is stopped before the service starts, so the first directory download fails;
        // the first log line under the LumaCall_Llamadas tag marks that attempt as done. A new
        // server is then assigned to api.
        api.stop();
        startService(shadowOf(app).getNextStartedService());
        console = Robolectric.buildActivity(LlamadasActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        LlamadasActivity screen = console.get();
        waitFor(() -> !ShadowLog.getLogsForTag("LumaCall_Llamadas").isEmpty());
        api = ApiServer.start();

        // While the directory is still empty, choosing it only shows a toast, and the options
        // dialog stays the latest dialog.
        openOption(screen, 0);
        assertEquals("No hay contactos disponibles o aún se están descargando.", ShadowToast.getTextOfLatestToast());
        // The first option's label ends with the contact count in parentheses; the poll opens and
        // dismisses the options dialog until it reads "(4)".
        waitFor(() -> {
            AlertDialog options = openOption(screen, -1);
            options.dismiss();
            return options.getListView().getAdapter().getItem(0).toString().endsWith("(4)");
        });
        AlertDialog directory = openOption(screen, 0);
        assertEquals("Directorio LumaCall", shadowOf(directory).getTitle().toString());
        ListView list = directory.findViewById(R.id.listViewContactos);
        assertEquals(4, list.getAdapter().getCount());

        EditText search = directory.findViewById(R.id.etBuscarPredio);
        // The filter matches more than one field: a number and an upper-case name fragment each
        // leave one row. The row left after the name search has extension 1202, and clicking it
        // fills the display and closes the dialog.
        search.setText("1201");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("JORGE");
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertEquals("1202", text(screen, R.id.tvDisplayExtension));
        assertFalse(directory.isShowing());
    }

    @Test
    public void historyListsNewestFirstFillsTheDisplayAndIsCleared() {
        LlamadasActivity screen = console("3001234567");
        // Both entries are added with the oldest first. The title counts 2 and row 0 is the later
        // "1102", so the list shows the newest first and row 1 is "12997".
        HistorialManager.agregarLlamada(screen, new RegistroLlamada("12997", "Administración", "01/12/2026 08:00:00", true, 0));
        HistorialManager.agregarLlamada(screen, new RegistroLlamada("1102", "", "02/12/2026 09:00:00", false, 0));

        AlertDialog history = openOption(screen, 1);
        assertEquals("Historial de Llamadas (2)", shadowOf(history).getTitle().toString());
        assertTrue(history.getListView().getAdapter().getItem(0).toString().contains("Ext: 1102"));
        shadowOf(history).clickOnItem(1);
        assertEquals("12997", text(screen, R.id.tvDisplayExtension));

        history = openOption(screen, 1);
        // The negative button clears the stored history. Opening the option again then shows a
        // message instead of a list.
        history.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(HistorialManager.obtenerHistorial(screen).isEmpty());
        assertEquals("No hay llamadas registradas en el historial.", shadowOf(openOption(screen, 1)).getMessage().toString());
    }

    @Test
    public void exitStopsTheServiceAndClosesTheScreens() {
        LlamadasActivity screen = console("3001234567");
        press(screen, R.id.btnExit);
        // The stop request is captured by the application shadow; the test also requires the
        // screen to finish.
        assertEquals(LumaCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reportFullyDrawnReachesTheReporterOnTheNextFrame() {
        LlamadasActivity screen = console("3001234567");
        // The reporter is not marked at once; the flag turns true only after the main looper has
        // run for 100 ms.
        screen.reportFullyDrawn();
        assertFalse(screen.mFullyDrawnReporter.fullyDrawnReported);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(screen.mFullyDrawnReporter.fullyDrawnReported);
        // The back press must end with the screen finishing.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
