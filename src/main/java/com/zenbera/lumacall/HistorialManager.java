/*
 * Keeps the call history as one JSON array string under a single SharedPreferences key, newest
 * entry first and capped at LumaConfig.MAX_HISTORIAL_ITEMS. agregarLlamada reads the whole list
 * through obtenerHistorial, prepends the new record, trims it and rewrites it with guardarLista.
 * limpiarHistorial deletes the key.
 */
package com.zenbera.lumacall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistorialManager {

    private static final String TAG = "HistorialManager";

    public static void agregarLlamada(Context context, RegistroLlamada nuevaLlamada) {
        if (context == null || nuevaLlamada == null) return;
        
        List<RegistroLlamada> lista = obtenerHistorial(context);
        // Inserting at index 0 keeps the newest call first, so the trim below drops the oldest.
        // With the cap of 50 and 50 stored items, the 51st entry, the oldest, is cut.
        lista.add(0, nuevaLlamada);
        
        if (lista.size() > LumaConfig.MAX_HISTORIAL_ITEMS) {
            // Recortamos la lista al tamaño máximo permitido
            List<RegistroLlamada> listaRecortada = new ArrayList<>(lista.subList(0, LumaConfig.MAX_HISTORIAL_ITEMS));
            guardarLista(context, listaRecortada);
        } else {
            guardarLista(context, lista);
        }
    }

    /**
     * Rewrites the full array on every save; apply() updates memory at once and writes to disk
     * asynchronously.
     */
    private static void guardarLista(Context context, List<RegistroLlamada> lista) {
        JSONArray jsonArray = new JSONArray();
        for (RegistroLlamada registro : lista) {
            jsonArray.put(registro.toJson());
        }
        
        SharedPreferences prefs = context.getSharedPreferences(LumaConfig.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(LumaConfig.KEY_HISTORIAL_LLAMADAS, jsonArray.toString()).apply();
    }

    public static void limpiarHistorial(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(LumaConfig.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(LumaConfig.KEY_HISTORIAL_LLAMADAS).apply();
    }

    /**
     * Always returns a mutable list, which is empty when context is null or nothing is stored.
     * Records for which fromJson returns null are skipped, and a parse error keeps whatever was
     * read before it.
     */
    public static List<RegistroLlamada> obtenerHistorial(Context context) {
        List<RegistroLlamada> lista = new ArrayList<>();
        if (context == null) return lista;
        
        SharedPreferences prefs = context.getSharedPreferences(LumaConfig.PREFS_NAME, Context.MODE_PRIVATE);
        String jsonString = prefs.getString(LumaConfig.KEY_HISTORIAL_LLAMADAS, null);
        
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    RegistroLlamada item = RegistroLlamada.fromJson(obj);
                    if (item != null) {
                        lista.add(item);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parseando historial guardado: " + e.getMessage());
            }
        }
        return lista;
    }
}
