/*
 * Gates access to the calling console by checking a phone number and this device's ANDROID_ID
 * against a remote HTTP API. On launch it asks for any missing permissions. If stored preferences
 * already mark the device authorized, it opens the console and re-checks silently in the
 * background; otherwise it waits for the user to submit a number. Each check runs on a one-shot
 * background executor, and its reply is handled on the main thread. Success stores SIP credentials
 * and resident data in shared preferences. Failure clears them and shows the form, a
 * device-conflict dialog or a support panel.
 */
package com.zenbera.lumacall;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.DialogBuilder;
import unnamed.DialogParams;

public class MainActivity extends BaseActivity {

    private static final String TAG = "LumaCall_Main";
    /**
     * Request code passed with the runtime permission request.
     */
    private static final int PERMISSION_REQ_CODE = 300;

    private TextInputLayout tilPhone;
    private TextInputEditText etPhone;
    private MaterialButton btnVerify;
    private ProgressBar progressBar;
    private TextView tvStepDescription;
    private LinearLayout layoutSupport;
    private TextView tvSupportMsg;
    private MaterialButton btnSendSms;

    /**
     * Holds the authorization flag, SIP credentials and resident data written on success and wiped
     * on any rejection.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Sent as device_id with every check and stored as id_dispositivo on success.
     */
    private String androidId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tilPhone = findViewById(R.id.tilPhone);
        etPhone = findViewById(R.id.etPhone);
        btnVerify = findViewById(R.id.btnVerify);
        progressBar = findViewById(R.id.progressBar);
        tvStepDescription = findViewById(R.id.tvStepDescription);
        layoutSupport = findViewById(R.id.layoutSupport);
        tvSupportMsg = findViewById(R.id.tvSupportMsg);
        btnSendSms = findViewById(R.id.btnSendSms);

        sharedPreferences = getSharedPreferences(LumaConfig.PREFS_NAME, MODE_PRIVATE);
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Permission requests are asynchronous, so the flow below goes on without waiting for the
        // user's answer.
        verificarYSolicitarPermisos();

        // Vemos el estado de acceso restringido en la caché del terminal
        boolean isAuthorized = sharedPreferences.getBoolean("is_authorized", false);
        String savedCelular = sharedPreferences.getString("numero_celular", "");

        // Both the flag and a non-empty saved number are needed to skip the form. The console is
        // started, and this screen finished, before the silent ping is sent.
        if (isAuthorized && !savedCelular.isEmpty()) {
            iniciarConsolaYServicio();
            ejecutarValidacionAprovisionamiento(savedCelular, androidId, true);
        } else {
            // The verify button gets its listener only on this path, because the authorized path
            // leaves the screen at once.
            btnVerify.setOnClickListener(this::handleVerifyClick);
        }
    }

    /**
     * Collects only permissions not yet granted and asks for all of them in one dialog.
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so it is checked only there.
     */
    private void verificarYSolicitarPermisos() {
        List<String> permissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), PERMISSION_REQ_CODE);
        }
    }

    /**
     * Only the trimmed length is checked here, so exactly ten characters are accepted and anything
     * else shows the field error without a request.
     */
    private void handleVerifyClick(View v) {
        String celular = etPhone.getText().toString().trim();
        if (celular.length() == 10) {
            tilPhone.setError(null);
            ejecutarValidacionAprovisionamiento(celular, androidId, false);
        } else {
            tilPhone.setError("Ingrese un celular válido de 10 dígitos");
        }
    }

    /**
     * The silent mode sends accion=ping and leaves the progress bar and button alone. The
     * interactive mode sends validar_terminal and shows progress until the reply is handled.
     */
    private void ejecutarValidacionAprovisionamiento(String celular, String deviceId, boolean isSilentBackground) {
        if (!isSilentBackground) {
            progressBar.setVisibility(View.VISIBLE);
            btnVerify.setEnabled(false);
        }

        // Each call gets its own executor, shut down once its one task is done. The HTTP work runs
        // off the main thread and results are posted back through the main-looper handler, because
        // views may only be touched there.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler mainHandler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            try {
                URL apiUrl = new URL("https://www.servicio.example/Android/api_lumacall_app.php");
                HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Each of the connect and read phases may take up to 8000 ms before an exception
                // sends the null-result path.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);

                // La acción se define según el modo de consulta
                String accion = isSilentBackground ? "ping" : "validar_terminal";
                String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
                String params = "celular=" + URLEncoder.encode(celular, "UTF-8") +
                        "&device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                        "&device_name=" + URLEncoder.encode(deviceName, "UTF-8") +
                        "&accion=" + URLEncoder.encode(accion, "UTF-8");

                // Writing the body is what sends the POST. The four fields are URL-encoded, so
                // spaces in the manufacturer or model name are escaped.
                OutputStream os = connection.getOutputStream();
                os.write(params.getBytes("UTF-8"));
                os.flush();
                os.close();

                int responseCode = connection.getResponseCode();
                String responseStr = null;
                // Any status other than 200 leaves responseStr null and is treated like a network
                // failure.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line breaks and the lines are joined unchanged, which is
                    // harmless for JSON text.
                    while ((line = in.readLine()) != null) {
                        builder.append(line);
                    }
                    in.close();
                    responseStr = builder.toString();
                }
                // The lambda needs an effectively final copy of the reply.
                String finalResponse = responseStr;
                mainHandler.post(() -> handleValidationResult(finalResponse, isSilentBackground, celular, deviceId));

            } catch (Exception e) {
                Log.e(TAG, "Error consultando API Luma Nexus: " + e.getMessage());
                mainHandler.post(() -> handleValidationResult(null, isSilentBackground, celular, deviceId));
            }
        });
        // shutdown only stops new tasks. The queued request still runs to the end, and then the
        // thread exits.
        executor.shutdown();
    }

    private void handleValidationResult(String response, boolean isSilentBackground, String celular, String deviceId) {
        // Interactive results that arrive after the activity is finishing or destroyed are
        // dropped. A silent ping always finishes the screen first, so its reply still refreshes or
        // revokes the stored access.
        if (!isSilentBackground && (isFinishing() || isDestroyed())) return;

        progressBar.setVisibility(View.GONE);
        btnVerify.setEnabled(true);

        if (response == null) {
            // Sin respuesta del servidor: solo se avisa cuando la consulta no es silenciosa
            if (!isSilentBackground) {
                Toast.makeText(this, "Sin conexión con el servidor Luma Nexus (https://www.servicio.example)", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        try {
            JSONObject json = new JSONObject(response);
            // A reply without a success field counts as a failure.
            boolean success = json.optBoolean("success", false);
            String message = json.optString("message", "Respuesta recibida");

            if (!success) {
                JSONObject data = json.optJSONObject("data");
                String errorCode = (data != null) ? data.optString("error_code", "") : "";

                // A device conflict is recognized either by its error code or by the message text,
                // lowercased, containing either phrase. It is checked before the
                // inactive-extension case.
                if ("DEVICE_MISMATCH".equals(errorCode) || message.toLowerCase().contains("otro terminal") || message.toLowerCase().contains("otro dispositivo")) {
                    mostrarAlertaDispositivoNoAutorizado(message);
                } else if ("EXTENSION_INACTIVE".equals(errorCode)) {
                    // Reaching here needs errorCode to equal EXTENSION_INACTIVE, which only
                    // happens when data was present, so data is non-null.
                    mostrarOpcionesSoporte(data.optString("numero_extension", ""), celular);
                } else {
                    revocarAccesoYMostrarRegistro(message);
                }
                return;
            }

            JSONObject dataObj = json.optJSONObject("data");
            // A successful reply with no data revokes access in interactive mode. A silent ping
            // leaves the stored state untouched.
            if (dataObj == null) {
                if (!isSilentBackground) {
                    revocarAccesoYMostrarRegistro(message);
                }
                return;
            }

            JSONObject sipData = dataObj.optJSONObject("sip");
            // Values come from a nested sip object when present, otherwise from data itself. For
            // example, data holding only numero_extension 101 gives extension 101, the password
            // default and the default server.
            String extension = (sipData != null) ? sipData.optString("extension", "") : dataObj.optString("numero_extension", "");
            String clave = (sipData != null) ? sipData.optString("clave_sip", "1234") : dataObj.optString("clave_sip", "1234");
            String servidor = (sipData != null) ? sipData.optString("servidor", LumaConfig.DEFAULT_SERVER_FREEPBX) : LumaConfig.DEFAULT_SERVER_FREEPBX;

            // These keys are what onCreate and later screens read. numero_celular falls back to
            // the number that was checked.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("is_authorized", true);
            editor.putInt("id_residente", dataObj.optInt("id_residente", 0));
            editor.putInt("id_consecutivo", dataObj.optInt("id_residente", 0));
            editor.putInt("id_conjunto", dataObj.optInt("id_conjunto", 0));
            editor.putString("nombre_conjunto", dataObj.optString("nombre_conjunto", "Conjunto Residencial"));
            editor.putInt("id_predio", dataObj.optInt("id_predio", 0));
            editor.putString("predio_visual", dataObj.optString("predio", ""));

            editor.putString("numero_extension", extension);
            editor.putString("clave_sip", clave);
            editor.putString("nombre", dataObj.optString("nombre_completo", "Residente"));
            editor.putString("numero_celular", dataObj.optString("numero_celular", celular));
            editor.putString("id_dispositivo", deviceId);
            editor.putString("server_freepbx", servidor);
            editor.apply();

            // A silent ping only refreshes the stored values, because the console is already open
            // and this screen has finished.
            if (!isSilentBackground) {
                Toast.makeText(this, "Bienvenido a " + dataObj.optString("nombre_conjunto", "LumaCall"), Toast.LENGTH_SHORT).show();
                iniciarConsolaYServicio();
            }

        } catch (JSONException e) {
            // Malformed JSON is logged and then handled as no usable reply. Stored state and the
            // form stay as they were.
            Log.e(TAG, "Error en formato JSON Luma Nexus: " + e.getMessage());
            handleValidationResult(null, isSilentBackground, celular, deviceId);
        }
    }

    /**
     * Access is revoked first, so the form and the server message appear even when no dialog can
     * be shown. The dialog itself uses fixed text, not the message.
     */
    private void mostrarAlertaDispositivoNoAutorizado(String message) {
        revocarAccesoYMostrarRegistro(message);
        // A finished screen (after a silent ping) has no window left for the dialog.
        if (isFinishing() || isDestroyed()) return;
        DialogBuilder builder = new DialogBuilder(this);
        // Título, mensaje, botón positivo y diálogo no cancelable
        DialogParams params = builder.params;
        params.title = "Dispositivo No Autorizado";
        params.message = "Este número de celular ya se encuentra vinculado a otro terminal físico.\n\nPor normatividad de seguridad de su conjunto residencial, no es posible registrar múltiples teléfonos de forma autónoma.\n\nPara activar este nuevo equipo, por favor comuníquese con la Administración de su conjunto para que libere su terminal anterior.";
        params.positiveButtonText = "Entendido";
        // A static method matching DialogInterface.OnClickListener, so the listener holds no
        // reference to the activity.
        params.positiveButtonListener = MainActivity::dismissDialog;
        params.cancelable = false;
        builder.create().show();
    }

    private static void dismissDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }

    /**
     * The extension may be empty when the reply lacks numero_extension. Each call replaces the SMS
     * button's listener, so it always sends the latest extension and number.
     */
    private void mostrarOpcionesSoporte(String extension, String celular) {
        revocarAccesoYMostrarRegistro("La extensión se encuentra inactiva en LumaCall.");
        layoutSupport.setVisibility(View.VISIBLE);
        tvSupportMsg.setText("Su extensión (" + extension + ") requiere activación en FreePBX.\nPor favor solicite soporte a soporte@servicio.example o presione el botón inferior.");
        btnSendSms.setOnClickListener(v -> {
            String sms = "Hola, solicito la activación de la extensión " + extension + " asociada al celular " + celular + " en LumaCall.";
            Intent intentSms = new Intent(Intent.ACTION_SENDTO);
            intentSms.setData(Uri.parse("smsto:3000000000"));
            intentSms.putExtra("sms_body", sms);
            // ACTION_SENDTO throws ActivityNotFoundException when no app handles the URI, which is
            // caught here to show a toast.
            try {
                startActivity(intentSms);
            } catch (Exception e) {
                Toast.makeText(this, "No se encontró una aplicación de mensajes", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * clear() removes every key in the preferences file, so the next launch finds no authorization
     * and shows the form. apply() writes asynchronously.
     */
    private void revocarAccesoYMostrarRegistro(String message) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        tilPhone.setVisibility(View.VISIBLE);
        btnVerify.setVisibility(View.VISIBLE);
        btnVerify.setEnabled(true);
        btnVerify.setText("Verificar y Activar");
        progressBar.setVisibility(View.GONE);
        layoutSupport.setVisibility(View.GONE);
        tvStepDescription.setText(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * From API 26 a background start must use startForegroundService. A failed start is only
     * logged, and the console still opens.
     */
    private void iniciarConsolaYServicio() {
        try {
            Intent serviceIntent = new Intent(this, LumaCallService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error iniciando LumaCallService: " + e.getMessage());
        }
        Intent consoleIntent = new Intent(this, LlamadasActivity.class);
        startActivity(consoleIntent);
        // Finishing removes this screen, so Back from the console does not return to the form.
        finish();
    }
}
