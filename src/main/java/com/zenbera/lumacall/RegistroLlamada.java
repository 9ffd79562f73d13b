/*
 * An immutable call-history entry that turns null fields into empty strings and stamps a missing
 * time with the current local time. toJson and fromJson round-trip it through a JSON object with
 * the same keys, and getDescripcionVisual renders it as two display lines.
 */
package com.zenbera.lumacall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroLlamada {
    private final String numero;
    private final String nombre;
    private final String fechaHora;
    private final boolean saliente;
    private final int duracionSegundos;

    public RegistroLlamada(String numero, String nombre, String fechaHora, boolean saliente, int duracionSegundos) {
        this.numero = numero != null ? numero : "";
        this.nombre = nombre != null ? nombre : "";
        // A null or empty timestamp becomes the current time, so entries loaded without one get
        // their load time.
        this.fechaHora = fechaHora != null && !fechaHora.isEmpty() ? fechaHora : generarFechaHoraActual();
        this.saliente = saliente;
        this.duracionSegundos = duracionSegundos;
    }

    public String getNumero() { return numero; }
    public String getNombre() { return nombre; }
    public String getFechaHora() { return fechaHora; }
    public boolean isSaliente() { return saliente; }
    public int getDuracionSegundos() { return duracionSegundos; }

    public static String generarFechaHoraActual() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. The pattern is
        // day/month/year and 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    public String getDescripcionVisual() {
        String icono = saliente ? "\u2197\ufe0f [Saliente]" : "\u2199\ufe0f [Entrante]";
        // An empty name shows only the number, as "Ext: 101". Otherwise the name is followed by
        // the number in parentheses.
        String etiqueta = nombre.isEmpty() ? "Ext: " + numero : nombre + " (" + numero + ")";
        return icono + " " + etiqueta + "\n\ud83d\udd52 " + fechaHora;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("numero", numero);
            obj.put("nombre", nombre);
            obj.put("fechaHora", fechaHora);
            obj.put("saliente", saliente);
            obj.put("duracionSegundos", duracionSegundos);
        } catch (JSONException ignored) {
        }
        return obj;
    }

    /**
     * Missing keys get defaults. A missing saliente counts as outgoing, and a missing fechaHora is
     * replaced by the constructor.
     */
    public static RegistroLlamada fromJson(JSONObject obj) {
        if (obj == null) return null;
        String numero = obj.optString("numero", "");
        String nombre = obj.optString("nombre", "");
        String fechaHora = obj.optString("fechaHora", "");
        boolean saliente = obj.optBoolean("saliente", true);
        int duracion = obj.optInt("duracionSegundos", 0);
        return new RegistroLlamada(numero, nombre, fechaHora, saliente, duracion);
    }
}
