/*
 * Runs as a foreground service that keeps a Linphone SIP account registered, rings and opens
 * LlamadasActivity on incoming calls, and pings the app's HTTP API every two minutes. onCreate
 * posts the ongoing notification, starts a worker HandlerThread and queues core setup on it, then
 * starts the ping loop on the main looper. Once the core is started, linphoneRunnable calls
 * iterate() on that worker thread every 20 ms. A static instance and static helpers expose the
 * core, handlers and sound manager, and onDestroy stops both loops before stopping the core.
 */
package com.zenbera.lumacall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;

import unnamed.NotificationAssembler;
import unnamed.NotificationBuilder;
import unnamed.ServiceConnectRunnable;
import unnamed.SilentPingTask;

public class LumaCallService extends Service {

    private static final String TAG = "LumaCall_Service";
    private static final String CHANNEL_ID = "LumaCall_VoIP_Channel";
    private static final int NOTIFICATION_ID = 999;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null while the service is
     * not running.
     */
    private static LumaCallService instance;
    private Core linphoneCore;
    private CallSoundManager soundManager;

    private HandlerThread linphoneThread;
    private Handler backgroundHandler;
    
    /**
     * Bound to the main looper, so pings are scheduled on the UI thread while the network work
     * goes to an executor.
     */
    private Handler pingHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so once posted it repeats until onDestroy removes it.
     */
    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            enviarPingAServidor();
            pingHandler.postDelayed(this, 120000); // cada 2 minutos
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        soundManager = new CallSoundManager();

        crearCanalNotificaciones();
        // startForeground is called during onCreate, which also covers the start made through
        // startForegroundService in onTaskRemoved.
        iniciarNotificacionForeground("LumaCall Citofonía", "Servicio activo en segundo plano");

        linphoneThread = new HandlerThread("LinphoneWorkerThread");
        linphoneThread.start();
        // linphoneRunnable is posted to this worker looper, so iterate() runs off the main thread.
        backgroundHandler = new Handler(linphoneThread.getLooper());

        inicializarLinphoneCore();

        pingHandler.post(pingRunnable);
    }

    private void crearCanalNotificaciones() {
        // Notification channels exist from API 26; IMPORTANCE_LOW shows the ongoing notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Canal de Citofonía LumaCall",
                    NotificationManager.IMPORTANCE_LOW
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void iniciarNotificacionForeground(String titulo, String descripcion) {
        Intent intent = new Intent(this, LlamadasActivity.class);
        // From API 31 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE;
        // FLAG_UPDATE_CURRENT refreshes an existing matching intent.
        int flagsPendingIntent = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flagsPendingIntent);

        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.title = NotificationBuilder.limitText(titulo);
        builder.text = NotificationBuilder.limitText(descripcion);
        builder.notification.icon = R.mipmap.ic_launcher;
        builder.contentIntent = pendingIntent;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.priority = NotificationCompat.PRIORITY_LOW;

        Notification.Builder platformBuilder = new NotificationAssembler(builder).platformBuilder;
        Notification notification = platformBuilder.build();
        // Calling startForeground again with the same NOTIFICATION_ID replaces the shown
        // notification; showForegroundStatus updates the status text this way.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Reposts itself every 20 ms for as long as backgroundHandler is non-null, until onDestroy
     * removes it.
     */
    private Runnable linphoneRunnable = new Runnable() {
        @Override
        public void run() {
            if (linphoneCore != null) {
                linphoneCore.iterate();
            }
            if (backgroundHandler != null) {
                backgroundHandler.postDelayed(this, 20);
            }
        }
    };

    private void inicializarLinphoneCore() {
        // The setup is posted to the worker thread, so onCreate returns without waiting for it.
        backgroundHandler.post(new ServiceConnectRunnable(this, (byte) 8));
    }

    /**
     * Does nothing when no extension is stored, so linphoneCore stays null. With extension 101,
     * the identity becomes sip:101@ followed by the stored or default domain, and the registrar
     * becomes sip: plus that domain over UDP, authenticated with the stored SIP password.
     */
    private void startLinphoneCore() {
        SharedPreferences prefs = getSharedPreferences(LumaConfig.PREFS_NAME, Context.MODE_PRIVATE);
        String extension = prefs.getString("numero_extension", "");
        String clavePBX = prefs.getString("clave_sip", "");
        String domain = prefs.getString("server_freepbx", LumaConfig.DEFAULT_SERVER_FREEPBX);

        if (extension.isEmpty()) {
            return;
        }

        Factory factory = Factory.instance();
        factory.setDebugMode(true, "LumaCallService");

        linphoneCore = factory.createCore(null, null, this);
        linphoneCore.setKeepAliveEnabled(true);

        linphoneCore.addListener(new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // An incoming call starts ringing and brings LlamadasActivity forward. NEW_TASK is
                // needed to start an activity from a service, and CLEAR_TOP with SINGLE_TOP reuses
                // a running instance.
                if (state == Call.State.IncomingReceived) {
                    if (soundManager != null) {
                        soundManager.iniciarTimbreYVibracion(getApplicationContext());
                    }

                    // The caller name falls back to Portería when the remote address is missing.
                    String remoteAddr = (call.getRemoteAddress() != null) ? call.getRemoteAddress().getUsername() : "Portería";

                    Intent intent = new Intent(LumaCallService.this, LlamadasActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("incoming_call", true);
                    intent.putExtra("remitente", remoteAddr);
                    startActivity(intent);
                } else if (state == Call.State.Connected || state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                    if (soundManager != null) {
                        soundManager.detenerTimbreYVibracion();
                    }
                }
            }

            @Override
            public void onRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
                if (state == RegistrationState.Ok) {
                    Log.d(TAG, "SIP Registrado exitosamente: " + extension);
                    // On successful registration the foreground notification is reposted to show
                    // the registered extension.
                    showForegroundStatus(LumaCallService.this, "LumaCall Activo (Ext: " + extension + ")");
                } else if (state == RegistrationState.Failed) {
                    Log.e(TAG, "Fallo SIP: " + message);
                }
            }
        });

        // The iterate loop begins right after start(), before the account and credentials below
        // are added.
        linphoneCore.start();
        backgroundHandler.post(linphoneRunnable);

        AccountParams params = linphoneCore.createAccountParams();
        Address identity = Factory.instance().createAddress("sip:" + extension + "@" + domain);
        Address serverAddr = Factory.instance().createAddress("sip:" + domain);
        serverAddr.setTransport(TransportType.Udp);

        params.setIdentityAddress(identity);
        params.setServerAddress(serverAddr);
        params.setRegisterEnabled(true);
        params.setOutboundProxyEnabled(true);

        // The username is the extension and the last argument is the SIP domain; userid, ha1 and
        // realm are left null.
        AuthInfo authInfo = Factory.instance().createAuthInfo(extension, null, clavePBX, null, null, domain);
        linphoneCore.addAuthInfo(authInfo);

        Account account = linphoneCore.createAccount(params);
        linphoneCore.addAccount(account);
        linphoneCore.setDefaultAccount(account);
    }

    public static void showForegroundStatus(LumaCallService service, String status) {
        service.iniciarNotificacionForeground(status, "En línea con el servidor");
    }

    public static LumaCallService getInstance() {
        return instance;
    }

    public Core getLinphoneCore() {
        return linphoneCore;
    }

    /**
     * These static helpers read or call private members of the given service and dereference it,
     * so passing null throws NullPointerException.
     */
    public static Core getLinphoneCoreOf(LumaCallService service) {
        return service.linphoneCore;
    }

    public static CallSoundManager getSoundManager(LumaCallService service) {
        return service.soundManager;
    }

    public static Handler getBackgroundHandler(LumaCallService service) {
        return service.backgroundHandler;
    }

    /**
     * Skips the ping when no phone number is stored. A new single-thread executor is made for each
     * ping; shutdown() lets the queued task finish and then lets the thread end.
     */
    private void enviarPingAServidor() {
        SharedPreferences prefs = getSharedPreferences(LumaConfig.PREFS_NAME, Context.MODE_PRIVATE);
        String numero = prefs.getString("numero_celular", "");
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        if (numero.isEmpty()) {
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new SilentPingTask(numero, deviceId, (byte) 2));
        executor.shutdown();
    }

    public static void pingFromService(LumaCallService service) {
        service.enviarPingAServidor();
    }

    public static void startLinphoneCore(LumaCallService service) {
        service.startLinphoneCore();
    }

    public static Handler getPingHandler(LumaCallService service) {
        return service.pingHandler;
    }

    /**
     * Sends a form-encoded POST with numero_celular, id_dispositivo and accion=ping, with 5-second
     * connect and read timeouts. Any failure, including a null argument rejected by URLEncoder, is
     * logged and swallowed; only a 200 response is logged as success.
     */
    public static void pingServerSilently(String numero, String androidId) {
        try {
            URL url = new URL(LumaConfig.URL_API_LUMACALL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            String postData = "numero_celular=" + URLEncoder.encode(numero, "UTF-8")
                    + "&id_dispositivo=" + URLEncoder.encode(androidId, "UTF-8")
                    + "&accion=" + URLEncoder.encode("ping", "UTF-8");

            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes("UTF-8"));
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Ping silencioso enviado a MySQL.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error enviando ping silencioso: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent, which this method ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Loops are removed and the thread quit and waited for before stopping the core, so no
        // iterate call is scheduled or still running when stop() runs.
        if (soundManager != null) {
            soundManager.detenerTimbreYVibracion();
        }
        if (pingHandler != null) {
            pingHandler.removeCallbacks(pingRunnable);
        }
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacks(linphoneRunnable);
        }
        if (linphoneThread != null) {
            linphoneThread.quitSafely();
            try {
                linphoneThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up can still see the interruption;
                // teardown then continues.
                Thread.currentThread().interrupt();
            }
        }
        if (linphoneCore != null) {
            linphoneCore.stop();
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent restartIntent = new Intent(getApplicationContext(), LumaCallService.class);
        restartIntent.setPackage(getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, restartIntent);
        } else {
            startService(restartIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only ever started.
        return null;
    }
}
