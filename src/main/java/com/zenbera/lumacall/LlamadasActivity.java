/*
 * Runs a SIP dial-pad console on top of the Linphone Core owned by LumaCallService, and keeps
 * polling once a second until that service has a Core to hand over. Digits from the keypad, the
 * two shortcut buttons, the directory dialog and the history dialog all go into one shared buffer,
 * currentDialNumber, which realizarLlamadaSip reads when the call button dials. The call button
 * has three roles: it accepts an incoming call, hangs up an active one, or dials the buffer,
 * depending on the Core's current call state. Contacts are downloaded on a worker thread into
 * listaContactos, which feeds the directory dialog and the names saved in call history. Core
 * events come back through SipCoreListener on the UI thread to update the status LED and the
 * call-button colour, and isSpeakerOn drives both the Core output device and the AudioManager.
 */
package com.zenbera.lumacall;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;

import unnamed.AppDialog;
import unnamed.BaseActivity;
import unnamed.DialogBuilder;
import unnamed.DialogParams;

public class LlamadasActivity extends BaseActivity {

    private static final String TAG = "LumaCall_Llamadas";
    /**
     * Request code passed with the RECORD_AUDIO prompt in solicitarPermisos.
     */
    private static final int PERMISSION_REQ_CODE = 101;

    private TextView tvNombreConjunto, tvExtensionAsignada, tvEstadoSip, tvDisplayExtension;
    private View viewStatusLed;
    private FloatingActionButton fabCall, fabDelete, fabHistory, btnExit;
    private MaterialButton btnPorteria, btnAdmin, btnSpeaker;
    private GridLayout gridDialpad;

    private SharedPreferences sharedPreferences;
    private Core linphoneCore;

    /**
     * Filled from preferences by cargarDatosAprovisionados; serverPbx becomes the SIP domain in
     * realizarLlamadaSip and appears in the online status text.
     */
    private String extension;
    private String serverPbx;
    /**
     * Desired speaker state: toggleSpeaker flips it, outgoing and connected call states reapply
     * it, and any end, release or error state resets it to false.
     */
    private boolean isSpeakerOn = false;

    /**
     * The number the call button dials. Only main-thread handlers change it. The display usually
     * mirrors it, but incoming-call text is written to the display without touching the buffer.
     */
    private final StringBuilder currentDialNumber = new StringBuilder();

    /**
     * The whole list is replaced on the main thread by procesarRespuestaContactos. The directory,
     * its search filter, buscarNombreContacto and the options count all read it.
     */
    private final List<ContactoExtension> listaContactos = new ArrayList<>();
    private AudioManager audioManager;

    /**
     * Only restyles the button and shows a toast; the audio route is set by aplicarModoAltavoz,
     * which calls this at its end, so automatic reapplies during calls also show the toast.
     */
    private void actualizarBotonAltavoz(boolean activo) {
        if (btnSpeaker == null) return;

        if (activo) {

            int colorVerdeNexus = Color.parseColor("#00F2FE");

            btnSpeaker.setBackgroundTintList(ColorStateList.valueOf(colorVerdeNexus));
            btnSpeaker.setIconTint(ColorStateList.valueOf(Color.parseColor("#0F172A")));
            btnSpeaker.setStrokeColor(ColorStateList.valueOf(colorVerdeNexus));

            btnSpeaker.setIconResource(R.drawable.ic_speaker);
            Toast.makeText(this, "Altavoz Activado", Toast.LENGTH_SHORT).show();
        } else {
            int colorGrisSecundario = Color.parseColor("#1E293B");
            int colorTextoSecundario = Color.parseColor("#94A3B8");
            int colorBordeOscuro = Color.parseColor("#334155");

            btnSpeaker.setBackgroundTintList(ColorStateList.valueOf(colorGrisSecundario));
            btnSpeaker.setIconTint(ColorStateList.valueOf(colorTextoSecundario));
            btnSpeaker.setStrokeColor(ColorStateList.valueOf(colorBordeOscuro));

            btnSpeaker.setIconResource(R.drawable.ic_speaker_off);
            Toast.makeText(this, "Auricular Telefónico Activado", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The text and the LED get the same colour, so the two always agree. Both views must already
     * be bound, which onCreate does before any caller runs.
     */
    private void actualizarEstadoSip(boolean registrado, String mensaje) {
        tvEstadoSip.setText(mensaje);
        int color = registrado ? Color.parseColor("#10B981") : Color.parseColor("#EF4444");
        tvEstadoSip.setTextColor(color);
        viewStatusLed.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Routes audio at two levels. First it picks the first playback-capable Core device of type
     * Speaker (on) or Earpiece (off), and leaves the Core output unchanged if none matches. Then
     * it sets the AudioManager mode and speakerphone flag, and finally updates the button.
     */
    private void aplicarModoAltavoz(boolean activar) {

        if (linphoneCore != null) {
            AudioDevice[] devices = linphoneCore.getAudioDevices();
            if (devices != null) {
                // The break stops at the first matching device, so with several speakers the
                // earliest one in the Core's list wins.
                for (AudioDevice device : devices) {
                    if (device.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) {
                        if (activar) {
                            if (device.getType() == AudioDevice.Type.Speaker) {
                                linphoneCore.setOutputAudioDevice(device);
                                break;
                            }
                        } else {
                            if (device.getType() == AudioDevice.Type.Earpiece) {
                                linphoneCore.setOutputAudioDevice(device);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // When turning on, the communication mode is set before the speakerphone flag; when
        // turning off, the flag is cleared before the mode returns to normal. Any exception is
        // only logged, so the button still updates.
        if (audioManager != null) {
            try {
                if (activar) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error configurando altavoz: " + e.getMessage());
            }
        }

        actualizarBotonAltavoz(activar);
    }

    /**
     * Does nothing on an empty buffer; for example, "1299" becomes "129".
     */
    private void borrarUltimoDigito() {
        if (currentDialNumber.length() > 0) {
            currentDialNumber.deleteCharAt(currentDialNumber.length() - 1);
            tvDisplayExtension.setText(currentDialNumber.toString());
        }
    }

    /**
     * Resolves a number to a display name, or "" for null, empty or unknown input. id_conjunto is
     * read on every call; with id 12, "12999" gives Portería and "12997" gives Administración.
     * These two checks run before the directory scan, so they win over any contact with the same
     * extension.
     */
    private String buscarNombreContacto(String numero) {
        if (numero == null || numero.isEmpty()) return "";

        int idConjunto = sharedPreferences.getInt("id_conjunto", 0);
        String linPorteria = idConjunto + "999";
        String linAdmin = idConjunto + "997";

        if (numero.equals(linPorteria)) return "Portería";
        if (numero.equals(linAdmin)) return "Administración";

        for (ContactoExtension c : listaContactos) {
            if (c.getExtension().equals(numero)) {
                // A directory match renders as "name (Predio X)", using the contact's display
                // predio.
                return c.getNombre() + " (Predio " + c.getDisplayPredio() + ")";
            }
        }
        return "";
    }

    /**
     * true means the button will dial or answer, false means it will hang up; callers pass false
     * while a call is active or being placed.
     */
    private void cambiarColorBotonLlamada(boolean esLibre) {
        int color = esLibre ? Color.parseColor("#10B981") : Color.parseColor("#EF4444");
        fabCall.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /**
     * Does nothing until id_conjunto is provisioned, because the preference defaults to 0. The
     * HTTP request runs on its own single-thread executor, shut down once the request is done, and
     * the result is handed back to the main thread, where listaContactos is read and written.
     */
    private void cargarContactosDesdeServidor() {
        int idConjunto = sharedPreferences.getInt("id_conjunto", 0);
        if (idConjunto <= 0) return;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            String response = null;
            try {
                // Form-encoded POST with a 6-second connect timeout and a 6-second read timeout.
                URL url = new URL("https://directorio.example/Android/api_contactos.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);

                // The body carries two fields, the complex id and the fixed action "contactos",
                // each URL-encoded as UTF-8.
                String postData = "id_conjunto=" + URLEncoder.encode(String.valueOf(idConjunto), "UTF-8") +
                        "&accion=" + URLEncoder.encode("contactos", "UTF-8");

                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                os.flush();
                os.close();

                // Any status other than 200 leaves response null, so procesarRespuestaContactos
                // returns early and the current list is kept.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so multi-line JSON is joined into one string,
                    // which the JSON parser still accepts.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();
                    response = sb.toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error descargando contactos: " + e.getMessage());
            }

            final String finalResponse = response;
            // The result is posted to the main thread even on failure, so listaContactos is only
            // touched there.
            handler.post(() -> procesarRespuestaContactos(finalResponse));
        });
        executor.shutdown();
    }

    /**
     * Loads provisioned values with defaults. predio_visual falls back to id_predio as text, so
     * id_predio 45 with no predio_visual shows "Predio: 45". It must run before
     * conectarConServicioSip and before dialing, because both read serverPbx.
     */
    private void cargarDatosAprovisionados() {
        extension = sharedPreferences.getString("numero_extension", "---");
        serverPbx = sharedPreferences.getString("server_freepbx", LumaConfig.DEFAULT_SERVER_FREEPBX);
        int predio = sharedPreferences.getInt("id_predio", 0);
        String displayPredio = sharedPreferences.getString("predio_visual", String.valueOf(predio));
        String nombreResidente = sharedPreferences.getString("nombre", "Residente");
        String nombreConjunto = sharedPreferences.getString("nombre_conjunto", "Luma Nexus");

        tvNombreConjunto.setText(nombreConjunto);
        tvExtensionAsignada.setText("Ext: " + extension + " | Predio: " + displayPredio + " (" + nombreResidente + ")");
    }

    /**
     * Stops LumaCallService and then finishes every activity in this task; the toast warns that
     * calls will no longer be received.
     */
    private void cerrarAplicacionYServicio() {
        Toast.makeText(this, "Apagando LumaCall. Ya no recibirá llamadas.", Toast.LENGTH_LONG).show();
        Intent serviceIntent = new Intent(this, LumaCallService.class);
        stopService(serviceIntent);
        finishAffinity();
    }

    private void conectarConServicioSip() {
        // A retry chain started by an earlier press ends once the Core is taken, so the listener
        // is added once.
        if (linphoneCore != null) return;
        // Polls the service singleton. Until both the service and its Core exist, it shows a
        // starting status and retries every second on the main looper, with no retry limit.
        LumaCallService service = LumaCallService.getInstance();
        if (service != null && service.getLinphoneCore() != null) {
            linphoneCore = service.getLinphoneCore();

            // The first status comes from the default account's current state, because
            // registration events raised before the listener is added never reach this screen.
            Account defaultAccount = linphoneCore.getDefaultAccount();
            if (defaultAccount != null && defaultAccount.getState() == RegistrationState.Ok) {
                actualizarEstadoSip(true, "En Línea (" + serverPbx + ")");
            } else {
                actualizarEstadoSip(false, "Conectando o Sin Registro...");
            }

            // The listener keeps a reference to this activity, and all of its events are forwarded
            // here.
            linphoneCore.addListener(new SipCoreListener(this));
        } else {
            actualizarEstadoSip(false, "Iniciando motor VoIP...");
            new Handler(Looper.getMainLooper()).postDelayed(this::conectarConServicioSip, 1000);
        }
    }

    /**
     * Rounds dp times screen density; with density 2.75, 75 dp is 206.25 and becomes 206 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    private void procesarRespuestaContactos(String response) {
        // The response arrives asynchronously, so it is dropped if the activity is finishing or
        // destroyed, or if the download failed.
        if (isFinishing() || isDestroyed() || response == null) return;

        try {
            JSONObject root = new JSONObject(response);
            boolean success = root.optBoolean("success", false);
            JSONArray data = root.optJSONArray("data");

            // The list is cleared only when success is true and data is an array, so a failed
            // refresh keeps the old contacts.
            if (success && data != null) {
                listaContactos.clear();
                for (int i = 0; i < data.length(); i++) {
                    // An element that is not a JSON object throws JSONException here; the loop
                    // stops and keeps the entries already added.
                    JSONObject obj = data.getJSONObject(i);

                    String predioVisual = obj.optString("predio", "");
                    String numeroExt = obj.optString("numero_extension", "");
                    String nombre = obj.optString("nombre", "Contacto");
                    String tipo = obj.optString("tipo", "Residente");

                    // Entries without numero_extension are skipped, since a contact with nothing
                    // to dial is useless to marcarDirecto.
                    if (!numeroExt.isEmpty()) {
                        listaContactos.add(new ContactoExtension(
                                obj.optInt("id_predio", 0), predioVisual, nombre, numeroExt, tipo
                        ));
                    }
                }
                Log.d(TAG, "Contactos Luma Nexus cargados: " + listaContactos.size());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error procesando JSON de contactos: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the row strings from resultados in order and sets a fresh adapter each time, so row
     * positions match indices in resultados; the directory's item click depends on this. getView
     * sets white text on every row.
     */
    private void populateDirectoryList(List<String> coleccionLista, List<ContactoExtension> resultados, ListView lv) {
        coleccionLista.clear();
        for (ContactoExtension c : resultados) {
            String displayPredio = c.getDisplayPredio();
            coleccionLista.add("👤 " + c.getNombre() + "\n🏢 Predio: " + displayPredio + " | Ext: " + c.getExtension());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, coleccionLista) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setTextColor(Color.WHITE);
                return textView;
            }
        };
        lv.setAdapter(adapter);
    }

    /**
     * Builds twelve round keys in row order, 1-2-3 down to *-0-#, and clears the grid first so
     * repeated calls never duplicate buttons.
     */
    private void setupDialpad() {

        String[] keys = {
                "1", "2", "3",
                "4", "5", "6",
                "7", "8", "9",
                "*", "0", "#"
        };

        int buttonSizePx = dpToPx(75);
        int marginPx = dpToPx(6);
        int colorTextoPrincipal = Color.parseColor("#F8FAFC");
        int colorFondoBoton = Color.parseColor("#1E293B");
        int colorBorde = Color.parseColor("#334155");
        int colorRipple = Color.parseColor("#3300F2FE");

        gridDialpad.removeAllViews();

        for (String key : keys) {
            MaterialButton button = new MaterialButton(
                    this, null, com.google.android.material.R.attr.materialButtonStyle
            );

            button.setText(key);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            button.setTextColor(colorTextoPrincipal);

            button.setBackgroundColor(colorFondoBoton);
            button.setStrokeColor(ColorStateList.valueOf(colorBorde));
            button.setStrokeWidth(dpToPx(1));
            button.setRippleColor(ColorStateList.valueOf(colorRipple));

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = buttonSizePx;
            params.height = buttonSizePx;
            params.setMargins(marginPx, marginPx, marginPx, marginPx);
            button.setLayoutParams(params);

            // A radius of half the side length makes each square button a circle.
            button.setCornerRadius(buttonSizePx / 2);

            // Each listener captures its own key string, so a click appends exactly that
            // character.
            button.setOnClickListener(v -> onDialpadKeyClick(key, v));

            gridDialpad.addView(button);
        }
    }

    /**
     * Asks only when the permission is not yet granted; this method does not wait for the user's
     * answer.
     */
    private void solicitarPermisos() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQ_CODE);
        }
    }

    /**
     * Also works outside a call, since aplicarModoAltavoz changes the Core and AudioManager
     * routing at any time.
     */
    private void toggleSpeaker() {
        isSpeakerOn = !isSpeakerOn;
        aplicarModoAltavoz(isSpeakerOn);
    }

    /**
     * Shows "Llamando: <caller>" only for intents with incoming_call set to true and a non-empty
     * remitente. The buffer is not touched, so pressing call answers based on the Core's call
     * state, not on this text.
     */
    private void verificarLlamadaEntrante(Intent intent) {
        if (intent != null && intent.getBooleanExtra("incoming_call", false)) {
            String remitente = intent.getStringExtra("remitente");
            if (remitente != null && !remitente.isEmpty()) {
                tvDisplayExtension.setText("Llamando: " + remitente);
            }
            cambiarColorBotonLlamada(true);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view binding below must come before the preference reads and the dialpad build,
        // because cargarDatosAprovisionados and setupDialpad write straight into views.
        super.onCreate(savedInstanceState);

        // API 27 and later use the Activity calls. Older versions use the window flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // Mostrar sobre la pantalla de bloqueo y mantener la pantalla encendida
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        setContentView(R.layout.activity_llamadas);

        tvNombreConjunto = findViewById(R.id.tvNombreConjunto);
        tvExtensionAsignada = findViewById(R.id.tvExtensionAsignada);
        tvEstadoSip = findViewById(R.id.tvEstadoSip);
        tvDisplayExtension = findViewById(R.id.tvDisplayExtension);
        viewStatusLed = findViewById(R.id.viewStatusLed);
        fabCall = findViewById(R.id.fabCall);
        fabDelete = findViewById(R.id.fabDelete);
        fabHistory = findViewById(R.id.fabHistory);
        btnPorteria = findViewById(R.id.btnPorteria);
        btnAdmin = findViewById(R.id.btnAdmin);
        btnSpeaker = findViewById(R.id.btnSpeaker);
        gridDialpad = findViewById(R.id.gridDialpad);
        btnExit = findViewById(R.id.btnExit);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        btnSpeaker.setOnClickListener(this::onSpeakerButtonClick);
        btnExit.setOnClickListener(this::onExitButtonClick);

        // Must be assigned before cargarDatosAprovisionados and the shortcut numbers below, which
        // read it.
        sharedPreferences = getSharedPreferences(LumaConfig.PREFS_NAME, MODE_PRIVATE);

        cargarDatosAprovisionados();
        setupDialpad();


        // The shortcut numbers are fixed at creation. An unprovisioned id of 0 gives "0999" and
        // "0997", and a later provisioning change only takes effect after the activity is
        // recreated, whereas buscarNombreContacto reads the id on each call.
        int idCond = sharedPreferences.getInt("id_conjunto", 0);
        String numeroPorteria = idCond + "999";
        String numeroAdmin = idCond + "997";

        btnPorteria.setOnClickListener(v -> dialPorteriaExtension(numeroPorteria, v));
        btnAdmin.setOnClickListener(v -> dialAdminExtension(numeroAdmin, v));

        fabDelete.setOnClickListener(this::onDeleteButtonClick);

        fabCall.setOnClickListener(this::onCallButtonClick);

        fabHistory.setOnClickListener(this::onOptionsButtonClick);

        solicitarPermisos();
        // Runs after the provisioned data is loaded, because its online status text includes
        // serverPbx.
        conectarConServicioSip();
        cargarContactosDesdeServidor();

        // Handles a launch that was itself an incoming-call intent; later intents arrive through
        // onNewIntent.
        verificarLlamadaEntrante(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the launch
        // intent.
        setIntent(intent);

        verificarLlamadaEntrante(intent);
    }

    /**
     * Called on the UI thread through SipCoreListener. For incoming states it shows the caller's
     * SIP username, or Desconocido when there is no remote address.
     */
    void onCallStateUpdate(Call.State state, Call call) {
        if (state == Call.State.IncomingReceived || state == Call.State.IncomingEarlyMedia) {
            cambiarColorBotonLlamada(true);
            String remitente = call.getRemoteAddress() != null ? call.getRemoteAddress().getUsername() : "Desconocido";
            tvDisplayExtension.setText("Llamada de: " + remitente);
        } else if (state == Call.State.OutgoingInit || state == Call.State.OutgoingProgress ||
                state == Call.State.Connected || state == Call.State.StreamsRunning) {
            cambiarColorBotonLlamada(false);
            // The chosen routing is reapplied on each outgoing or connected state, so a speaker
            // selected before dialing applies to the new call.
            if (isSpeakerOn) {
                aplicarModoAltavoz(true);
            }
        } else if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
            // Both End and Released arrive for one call, so this runs for each of them.
            // isSpeakerOn is reset with the button, so the next press turns the speaker on.
            cambiarColorBotonLlamada(true);
            limpiarPantallaMarcacion();
            isSpeakerOn = false;
            aplicarModoAltavoz(false);
        }
    }

    /**
     * States other than Ok, Failed and Progress leave the status display as it is.
     */
    void onRegistrationStateUpdate(RegistrationState state, String message) {
        if (state == RegistrationState.Ok) {
            actualizarEstadoSip(true, "En Línea (" + serverPbx + ")");
        } else if (state == RegistrationState.Failed) {
            actualizarEstadoSip(false, "Fallo SIP: Verifique Clave o Red");
            Toast.makeText(this, "Error de registro: " + message, Toast.LENGTH_LONG).show();
        } else if (state == RegistrationState.Progress) {
            actualizarEstadoSip(false, "Registrando en PBX...");
        }
    }

    private void onExitButtonClick(View v) {
        cerrarAplicacionYServicio();
    }

    private void onSpeakerButtonClick(View v) {
        toggleSpeaker();
    }

    /**
     * Appends with no length limit.
     */
    private void onDialpadKeyClick(String key, View v) {
        currentDialNumber.append(key);
        tvDisplayExtension.setText(currentDialNumber.toString());
    }

    /**
     * The shortcuts only load the number into the buffer; the user still presses the call button
     * to dial.
     */
    private void dialPorteriaExtension(String num, View v) {
        marcarDirecto(num);
    }

    private void dialAdminExtension(String num, View v) {
        marcarDirecto(num);
    }

    private void onDeleteButtonClick(View v) {
        borrarUltimoDigito();
    }

    private void onCallButtonClick(View v) {
        procesarBotonLlamada();
    }

    private void onOptionsButtonClick(View v) {
        mostrarOpcionesHistorialODirectorio();
    }

    private void limpiarPantallaMarcacion() {
        currentDialNumber.setLength(0);
        tvDisplayExtension.setText("");
    }

    /**
     * which is the row index in the opciones array built in mostrarOpcionesHistorialODirectorio,
     * so reordering that array means changing these branches too.
     */
    private void handleOptionsChoice(DialogInterface dialog, int which) {
        if (which == 0) {
            mostrarDirectorioContactos();
        } else if (which == 1) {
            mostrarHistorialLlamadas();
        } else if (which == 2) {
            Toast.makeText(this, "Actualizando directorio...", Toast.LENGTH_SHORT).show();
            cargarContactosDesdeServidor();
        }
    }

    /**
     * Replaces the whole buffer instead of appending, so a directory or history pick discards any
     * digits already typed.
     */
    private void marcarDirecto(String num) {
        currentDialNumber.setLength(0);
        currentDialNumber.append(num);
        tvDisplayExtension.setText(currentDialNumber.toString());
    }

    private void mostrarDirectorioContactos() {
        // With no contacts it starts a download and returns, so the user must reopen the dialog
        // once the list has loaded.
        if (listaContactos.isEmpty()) {
            Toast.makeText(this, "No hay contactos disponibles o aún se están descargando.", Toast.LENGTH_SHORT).show();
            cargarContactosDesdeServidor();
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_directorio, null);
        EditText etBuscar = dialogView.findViewById(R.id.etBuscarPredio);
        ListView lvResultados = dialogView.findViewById(R.id.listViewContactos);

        // listaFiltrada starts as a copy of every contact and is refilled on each keystroke;
        // listaVisible holds the row strings built from it.
        final List<ContactoExtension> listaFiltrada = new ArrayList<>(listaContactos);
        final List<String> listaVisible = new ArrayList<>();

        Runnable refreshList = () -> populateDirectoryList(listaVisible, listaFiltrada, lvResultados);
        refreshList.run();

        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Directorio LumaCall";
        params.view = dialogView;
        params.negativeButtonText = "Cerrar";
        params.negativeButtonListener = (dialogInterface, which) -> dialogInterface.dismiss();

        // The dialog is created before the item-click listener below, which needs it in order to
        // dismiss it.
        AppDialog dialog = builder.create();

        etBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listaFiltrada.clear();
                // Case-insensitive substring match on predio or name; an empty query matches every
                // contact.
                String busqueda = s.toString().toLowerCase();
                for (ContactoExtension c : listaContactos) {
                    if (c.getDisplayPredio().toLowerCase().contains(busqueda) || c.getNombre().toLowerCase().contains(busqueda)) {
                        listaFiltrada.add(c);
                    }
                }
                refreshList.run();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        lvResultados.setOnItemClickListener((parent, v, position, id) -> {
            // position indexes listaFiltrada directly, which is correct because
            // populateDirectoryList builds the rows from it in the same order.
            marcarDirecto(listaFiltrada.get(position).getExtension());
            dialog.dismiss();
        });

        dialog.show();
    }

    private void mostrarHistorialLlamadas() {
        // The title shows the number of entries read when the dialog opens.
        List<RegistroLlamada> listaHistorial = HistorialManager.obtenerHistorial(this);

        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Historial de Llamadas (" + listaHistorial.size() + ")";

        if (listaHistorial.isEmpty()) {
            params.message = "No hay llamadas registradas en el historial.";
            params.positiveButtonText = "Cerrar";
            params.positiveButtonListener = (dialogInterface, which) -> dialogInterface.dismiss();
        } else {
            List<String> descripcionesVisuales = new ArrayList<>();
            for (RegistroLlamada reg : listaHistorial) {

                descripcionesVisuales.add(reg.getDescripcionVisual());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, descripcionesVisuales) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    TextView textView = (TextView) super.getView(position, convertView, parent);
                    textView.setTextColor(Color.WHITE);
                    return textView;
                }
            };

            params.adapter = adapter;
            params.itemClickListener = (dialog, which) -> {
                // which indexes listaHistorial, matching the adapter built from it in the same
                // order; entries with an empty number are ignored.
                RegistroLlamada seleccionada = listaHistorial.get(which);
                if (seleccionada != null && !seleccionada.getNumero().isEmpty()) {

                    marcarDirecto(seleccionada.getNumero());

                    Toast.makeText(LlamadasActivity.this, "Número listo en pantalla: " + seleccionada.getNumero(), Toast.LENGTH_SHORT).show();
                }
            };
            params.negativeButtonText = "Borrar Historial";
            // Clears the stored history; the list already on screen is not rebuilt.
            params.negativeButtonListener = (dialog, which) -> {
                HistorialManager.limpiarHistorial(LlamadasActivity.this);
                Toast.makeText(LlamadasActivity.this, "Historial vaciado", Toast.LENGTH_SHORT).show();
            };
            params.positiveButtonText = "Cerrar";
            params.positiveButtonListener = (dialogInterface, which) -> dialogInterface.dismiss();
        }

        builder.create().show();
    }

    private void mostrarOpcionesHistorialODirectorio() {
        // The contact count is taken when the dialog opens and does not update if a download
        // finishes while it is showing.
        String[] opciones = {
                "📖 Directorio de Extensiones (" + listaContactos.size() + ")",
                "🕒 Historial de Llamadas",
                "🔄 Actualizar Directorio"
        };

        DialogBuilder builder = new DialogBuilder(this);
        DialogParams params = builder.params;
        params.title = "Opciones de Contacto";
        params.items = opciones;
        params.itemClickListener = this::handleOptionsChoice;
        params.negativeButtonText = "Cerrar";
        params.negativeButtonListener = (dialogInterface, which) -> dialogInterface.dismiss();

        builder.create().show();
    }

    /**
     * If no Core is attached yet, it tries to attach once; when the service is still not ready
     * that call only schedules a retry, so this press does nothing.
     */
    private void procesarBotonLlamada() {
        if (linphoneCore == null) {
            conectarConServicioSip();
            if (linphoneCore == null) return;
        }

        Call currentCall = linphoneCore.getCurrentCall();
        // Falls back to the first call in the Core's list when none is marked current.
        if (currentCall == null && linphoneCore.getCalls().length > 0) {
            currentCall = linphoneCore.getCalls()[0];
        }

        if (currentCall != null) {
            Call.State state = currentCall.getState();

            // Answering logs the call with the caller's resolved name and duration 0. The boolean
            // is false here and true in realizarLlamadaSip.
            if (state == Call.State.IncomingReceived || state == Call.State.IncomingEarlyMedia) {

                currentCall.accept();
                cambiarColorBotonLlamada(false);

                String remitente = currentCall.getRemoteAddress() != null ?
                        currentCall.getRemoteAddress().getUsername() : "Desconocido";
                String nombre = buscarNombreContacto(remitente);

                HistorialManager.agregarLlamada(this, new RegistroLlamada(
                        remitente,
                        nombre,
                        RegistroLlamada.generarFechaHoraActual(),
                        false,
                        0
                ));
                return;
            } else if (state == Call.State.Connected || state == Call.State.StreamsRunning ||
                    state == Call.State.OutgoingProgress || state == Call.State.OutgoingInit ||
                    state == Call.State.OutgoingRinging || state == Call.State.OutgoingEarlyMedia ||
                    state == Call.State.Pausing || state == Call.State.Paused ||
                    state == Call.State.Resuming || state == Call.State.PausedByRemote) {

                currentCall.terminate();
                cambiarColorBotonLlamada(true);
                limpiarPantallaMarcacion();
                return;
            }
        }

        realizarLlamadaSip();
    }

    private void realizarLlamadaSip() {
        // The trimmed buffer is dialed, so a padded value like " 12999 " is sent as "12999".
        String destinatario = currentDialNumber.toString().trim();

        if (destinatario.isEmpty()) {
            Toast.makeText(this, "Marque una extensión o use el directorio", Toast.LENGTH_SHORT).show();
            return;
        }

        if (linphoneCore != null) {
            // The URI is sip:<number>@<serverPbx>; if the factory returns no address, or no Core
            // is attached, nothing is dialed and no message is shown.
            String sipUri = "sip:" + destinatario + "@" + serverPbx;
            Address address = Factory.instance().createAddress(sipUri);

            if (address != null) {
                Call call = linphoneCore.inviteAddress(address);
                // The call is added to history only when the invite returns a Call, and its
                // duration is saved as 0 when the call starts.
                if (call != null) {
                    String nombreContacto = buscarNombreContacto(destinatario);
                    int duracionLlamada = 0;

                    HistorialManager.agregarLlamada(this, new RegistroLlamada(
                            destinatario,
                            nombreContacto,
                            RegistroLlamada.generarFechaHoraActual(),
                            true,
                            duracionLlamada
                    ));

                    // The buffer stays on screen during the call; onCallStateUpdate clears it when
                    // the call ends.
                    Toast.makeText(this, "Llamando a Extensión " + destinatario + "...", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Error al iniciar llamada. Verifique la línea.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The console's Core listener. Its callbacks are re-posted with runOnUiThread, through
     * CallEventTask, because they touch views and the call-button state.
     */
    static final class SipCoreListener extends CoreListenerStub {
        /**
         * The static nested class keeps only this explicit reference, so it holds no other link to
         * the enclosing instance.
         */
        private final LlamadasActivity activity;

        SipCoreListener(LlamadasActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            // Call events are wrapped with the Call and tag 0, and registration events below with
            // the message and tag 1, before being posted to the UI thread.
            activity.runOnUiThread(new CallEventTask(this, state, call, (byte) 0));
        }

        @Override
        public void onRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
            activity.runOnUiThread(new CallEventTask(this, state, message, (byte) 1));
        }

        /**
         * These forwarders run on whichever thread calls them, and the activity methods they reach
         * update views, so they must be invoked on the UI thread.
         */
        static void deliverCallState(SipCoreListener listener, Call.State state, Call call) {
            listener.activity.onCallStateUpdate(state, call);
        }

        static void deliverRegistrationState(SipCoreListener listener, RegistrationState state, String message) {
            listener.activity.onRegistrationStateUpdate(state, message);
        }
    }
}
