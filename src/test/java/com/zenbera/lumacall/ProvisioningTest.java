/*
 * Tests the provisioning screen against the API server for each kind of reply. A known number
 * stores credentials, starts the service and opens the console. A malformed number is refused on
 * the form and never sent. Unknown, device-bound and inactive numbers, and an unreachable server,
 * each leave a distinct message and preference state. A phone that is already authorized skips the
 * form and re-checks in the background, even after its screen has finished.
 */
package com.zenbera.lumacall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ProvisioningTest extends AppTest {

    @Test
    public void verifiedNumberStoresCredentialsStartsServiceAndOpensConsole() {
        MainActivity main = verify("3001234567");

        // The reply's fields are stored under fixed keys; the group id is stored as an int, and
        // the device id equals the Android ID set in device().
        assertTrue(prefs.getBoolean("is_authorized", false));
        assertEquals("1101", prefs.getString("numero_extension", ""));
        assertEquals("almendros1101", prefs.getString("clave_sip", ""));
        assertEquals("127.0.0.1", prefs.getString("server_freepbx", ""));
        assertEquals(12, prefs.getInt("id_conjunto", 0));
        assertEquals("device-test-1", prefs.getString("id_dispositivo", ""));
        assertEquals(LumaCallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(LlamadasActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void numberOfWrongLengthIsRefusedOnTheFormAndNotSent() {
        // With spaces the input is not ten digits, so the field error is shown, no request carries
        // this value, and the screen stays open.
        MainActivity main = verify("300 123 4567");

        assertEquals("Ingrese un celular válido de 10 dígitos", String.valueOf(((TextInputLayout) main.findViewById(R.id.tilPhone)).getError()));
        assertFalse(sent("celular", "300 123 4567"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void unknownNumberClearsPreferencesAndShowsTheMessage() {
        // A key is stored first to show that the unknown-number reply clears every preference, not
        // only the authorization flag; the button is enabled again for another try.
        prefs.edit().putString("numero_extension", "9999").apply();
        MainActivity main = verify("3990000000");

        assertTrue(prefs.getAll().isEmpty());
        assertTrue(text(main, R.id.tvStepDescription).startsWith("El número no está registrado"));
        assertEquals(text(main, R.id.tvStepDescription), ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.btnVerify).isEnabled());
    }

    @Test
    public void numberBoundToAnotherDeviceShowsTheBlockingDialog() {
        verify("3009876543");

        // The dialog cannot be cancelled; only the positive button closes it, and afterwards the
        // preferences are empty.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Dispositivo No Autorizado", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void noServerShowsTheConnectionToast() {
        api.stop();
        // Setting api to null makes device() start a new server for the next test. The button is
        // enabled again and no authorization is stored.
        api = null;
        MainActivity main = verify("3001234567");

        assertEquals("Sin conexión con el servidor Luma Nexus (https://www.servicio.example)", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.btnVerify).isEnabled());
        assertFalse(prefs.getBoolean("is_authorized", false));
    }

    @Test
    public void authorizedPhoneOpensTheConsoleAndPingsSilently() {
        // With the flag already set, the screen opens the console and finishes at once. The ping
        // with the stored number still goes out and its reply rewrites the stored name.
        prefs.edit().putBoolean("is_authorized", true).putString("numero_celular", "3024440000")
                .putString("nombre", "Guardado").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(LlamadasActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        waitFor(() -> sent("celular", "3024440000"));
        // The reply reaches a finished screen and still refreshes the stored fields...
        waitFor(() -> "Jorge Díaz".equals(prefs.getString("nombre", "")));
        // ...or revokes the access of a number that is now bound to another device.
        prefs.edit().clear().putBoolean("is_authorized", true).putString("numero_celular", "3009876543").apply();
        // A second launch with a number bound to another device; its background reply must empty
        // the preferences.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> prefs.getAll().isEmpty());
    }

    @Test
    public void inactiveExtensionOffersTheSupportSms() {
        // An inactive extension shows the support block. The SMS button opens a SENDTO intent to
        // the support number, with a body naming the extension and the phone number.
        MainActivity main = verify("3015550000");

        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutSupport).getVisibility());
        assertTrue(text(main, R.id.tvSupportMsg).startsWith("Su extensión (1201) requiere activación"));
        main.findViewById(R.id.btnSendSms).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:3000000000", sms.getDataString());
        assertEquals("Hola, solicito la activación de la extensión 1201 asociada al celular 3015550000 en LumaCall.", sms.getStringExtra("sms_body"));
    }

    @Test
    public void backPressFinishesTheScreenThroughTheDispatcher() {
        // The back press on a fresh provisioning screen must finish it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
