package com.zenbera.lumacall;

/**
 * LumaConfig: Configuración centralizada de LumaCall.
 */
public final class LumaConfig {

    // --- Conmutador Central de Producción vs Desarrollo ---
    public static final boolean IS_PRODUCTION = true;

    // --- Rutas Base (Producción vs Desarrollo) ---
    public static final String BASE_URL_PROD = "https://www.callserver.example";
    public static final String BASE_URL_DEV = "http://localhost/Nueva02";
    /**
     * BASE_URL follows IS_PRODUCTION, but URL_API_LUMACALL always uses the production base.
     */
    public static final String BASE_URL = IS_PRODUCTION ? BASE_URL_PROD : BASE_URL_DEV;

    // --- Rutas Públicas / APIs de la Aplicación Móvil (Siempre usan BASE_URL_PROD) ---
    public static final String URL_API_LUMACALL = BASE_URL_PROD + "/Android/api_lumacall_app.php";

    // --- Configuración SIP / FreePBX ---
    public static final String DEFAULT_SERVER_FREEPBX = "203.0.113.10";
    /**
     * Standard SIP port.
     */
    public static final int DEFAULT_SIP_PORT = 5060;

    // --- Keys de SharedPreferences ---
    public static final String PREFS_NAME = "LumaCallPrefs";

    // --- Keys de Historial ---
    public static final String KEY_HISTORIAL_LLAMADAS = "lumacall_historial_llamadas";
    /**
     * agregarLlamada drops the oldest entries beyond this count.
     */
    public static final int MAX_HISTORIAL_ITEMS = 50;

    // --- Contacto de Soporte ---
    public static final String SUPPORT_PHONE_SMS = "5550100123";
    /**
     * Support contacts used as plain constants.
     */
    public static final String SUPPORT_EMAIL = "soporte@support.example";

    // Constructor privado para evitar instanciación
    private LumaConfig() {
    }
}
