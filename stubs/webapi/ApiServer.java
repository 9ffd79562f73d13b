/*
 * Stand-in for the complex's web API (api_lumacall_app.php, api_contactos.php): a small HTTP
 * server on 127.0.0.1 that answers from conjuntos.json, and the routing that sends the app's https
 * URLs for *.example hosts to it. The port is the setting lumacall.api.port.
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's two API endpoints from JSON data held in memory, so the app can be run against
 * them without a real server. start() loads the data, binds a free local port, publishes that port
 * as a system property and then installs the URL routing, which reads the property on each
 * connection. Each request body is parsed as a form, logged in requests and passed to terminal or
 * contactos under the server's lock. Validating a terminal changes the loaded resident objects, so
 * later requests to the same server see the new binding, while a new server starts again from the
 * resource file.
 */
public final class ApiServer {
    /**
     * The routing handler looks up this property on every connection, so it follows whichever
     * server was started last.
     */
    private static final String PORT_SETTING = "lumacall.api.port";

    private final HttpServer server;
    private final JSONArray conjuntos;
    private final JSONArray residentes;
    /** Every form the app sent, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private ApiServer() throws IOException, JSONException {
        try (InputStream in = ApiServer.class.getResourceAsStream("conjuntos.json")) {
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            conjuntos = data.getJSONArray("conjuntos");
            residentes = data.getJSONArray("residentes");
        }
        // Port 0 lets the system choose a free port; the chosen one is read back in start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Android/api_lumacall_app.php", exchange -> answer(exchange, true));
        server.createContext("/Android/api_contactos.php", exchange -> answer(exchange, false));
        server.start();
    }

    /** Starts a server with the data as shipped and points the app's URLs at it. */
    public static ApiServer start() throws IOException, JSONException {
        ApiServer api = new ApiServer();
        // The port must be published before routing starts, or the first .example request would
        // fail with "No API server".
        System.setProperty(PORT_SETTING, String.valueOf(api.server.getAddress().getPort()));
        route();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Synchronized because URL.setURLStreamHandlerFactory may be called only once per JVM and
     * throws an Error on a second call.
     */
    private static synchronized void route() throws IOException {
        // The factory is the JVM's, once for every class loader: the mark is a system property.
        if (Boolean.getBoolean("lumacall.api.routed")) {
            return;
        }
        // Built before the factory is installed, so this URL keeps the JVM's own https handler;
        // new URL(defaultHttps, ...) reuses that handler for other hosts instead of calling back
        // into this factory.
        URL defaultHttps = new URL("https://localhost/");
        // Returning null for every protocol except https leaves the JVM's default handlers in
        // place for them.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().endsWith(".example")) {
                    return new URL(defaultHttps, u.toString()).openConnection();
                }
                String port = System.getProperty(PORT_SETTING);
                if (port == null) {
                    throw new IOException("No API server for " + u.getHost());
                }
                return new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile()).openConnection();
            }
        });
        System.setProperty("lumacall.api.routed", "true");
    }

    private void answer(HttpExchange exchange, boolean app) throws IOException {
        Map<String, String> form = new HashMap<>();
        // Pairs without '=' or with an empty key (eq of 0) are skipped, and a repeated key keeps
        // its last value: "accion=ping&x&=1" gives just {accion=ping}.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject reply;
        try {
            // Holding the lock keeps the log in the same order as the replies and stops two
            // handlers from changing a resident at once.
            synchronized (this) {
                requests.add(form);
                reply = app ? terminal(form) : contactos(form);
            }
        } catch (JSONException e) {
            // A missing field or an unknown conjunto is answered with {}, and the status is still
            // 200.
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject terminal(Map<String, String> form) throws JSONException {
        String accion = form.getOrDefault("accion", "");
        // A ping that carries numero_celular only stamps ultimo_ping and skips the device and
        // extension checks. A ping without it falls through to the full validation below, keyed by
        // celular.
        if ("ping".equals(accion) && form.containsKey("numero_celular")) {
            JSONObject residente = residente(form.get("numero_celular"));
            if (residente == null) {
                return result(false, "Número no registrado", null);
            }
            residente.put("ultimo_ping", System.currentTimeMillis());
            return result(true, "Ping registrado", null);
        }
        if (!"validar_terminal".equals(accion) && !"ping".equals(accion)) {
            return result(false, "Acción no válida", null);
        }
        JSONObject residente = residente(form.get("celular"));
        if (residente == null) {
            return result(false, "El número no está registrado en LumaCall. Comuníquese con su administración.", null);
        }
        String deviceId = form.getOrDefault("device_id", "");
        String bound = residente.optString("id_dispositivo", "");
        // An empty binding accepts any device. With "A" bound, a request for device "B", or one
        // with no device_id (read as ""), gets DEVICE_MISMATCH.
        if (!bound.isEmpty() && !bound.equals(deviceId)) {
            return result(false, "Este número ya está vinculado a otro terminal.", new JSONObject().put("error_code", "DEVICE_MISMATCH"));
        }
        // A resident without an activa field counts as inactive.
        if (!residente.optBoolean("activa", false)) {
            return result(false, "La extensión no está activa.", new JSONObject()
                    .put("error_code", "EXTENSION_INACTIVE").put("numero_extension", residente.getString("extension")));
        }
        // Only validar_terminal binds the device, and the binding lives in memory only; a ping
        // checks against it but never sets it.
        if ("validar_terminal".equals(accion)) {
            residente.put("id_dispositivo", deviceId);
            residente.put("nombre_dispositivo", form.getOrDefault("device_name", ""));
        }
        // If the resident's id_conjunto has no conjunto, this throws, and answer replies {}.
        JSONObject conjunto = conjunto(residente.getInt("id_conjunto"));
        JSONObject data = new JSONObject()
                .put("id_residente", residente.getInt("id_residente"))
                .put("id_conjunto", conjunto.getInt("id_conjunto"))
                .put("nombre_conjunto", conjunto.getString("nombre"))
                .put("id_predio", residente.getInt("id_predio"))
                .put("predio", residente.getString("predio"))
                .put("nombre_completo", residente.getString("nombre"))
                .put("numero_celular", residente.getString("celular"))
                .put("sip", new JSONObject()
                        .put("extension", residente.getString("extension"))
                        .put("clave_sip", residente.getString("clave_sip"))
                        .put("servidor", conjunto.getString("servidor")));
        return result(true, "Terminal validado", data);
    }

    private JSONObject contactos(Map<String, String> form) throws JSONException {
        if (!"contactos".equals(form.get("accion"))) {
            return result(false, "Acción no válida", null);
        }
        // Without id_conjunto the value is 0, which selects only residents whose id_conjunto is 0.
        int idConjunto = Integer.parseInt(form.getOrDefault("id_conjunto", "0"));
        JSONArray data = new JSONArray();
        for (int i = 0; i < residentes.length(); i++) {
            JSONObject r = residentes.getJSONObject(i);
            if (r.getInt("id_conjunto") == idConjunto) {
                data.put(new JSONObject().put("id_predio", r.getInt("id_predio")).put("predio", r.getString("predio"))
                        .put("numero_extension", r.getString("extension")).put("nombre", r.getString("nombre"))
                        .put("tipo", r.getString("tipo")));
            }
        }
        // The message carries the count, for example "2 contactos" when two residents share the
        // conjunto.
        return result(true, data.length() + " contactos", data);
    }

    /**
     * Returns the first resident whose celular matches exactly; a null celular matches none and
     * gives null.
     */
    private JSONObject residente(String celular) throws JSONException {
        for (int i = 0; i < residentes.length(); i++) {
            if (residentes.getJSONObject(i).getString("celular").equals(celular)) {
                return residentes.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject conjunto(int idConjunto) throws JSONException {
        for (int i = 0; i < conjuntos.length(); i++) {
            if (conjuntos.getJSONObject(i).getInt("id_conjunto") == idConjunto) {
                return conjuntos.getJSONObject(i);
            }
        }
        throw new JSONException("Conjunto " + idConjunto + " no existe");
    }

    /**
     * The data key is left out when data is null, so failures without details carry only success
     * and message.
     */
    private static JSONObject result(boolean success, String message, Object data) throws JSONException {
        JSONObject reply = new JSONObject().put("success", success).put("message", message);
        return data == null ? reply : reply.put("data", data);
    }
}
