/*
 * Holds one immutable directory entry for a property. Null text fields become empty strings and a
 * null tipo defaults to Residente, so no getter returns null.
 */
package com.zenbera.lumacall;

public class ContactoExtension {

    private final int idPredio;
    private final String numeroPredioVisual;
    private final String nombre;
    private final String extension;
    private final String tipo;

    public ContactoExtension(int idPredio,
                             String numeroPredioVisual,
                             String nombre,
                             String extension,
                             String tipo) {
        this.idPredio = idPredio;
        this.numeroPredioVisual = numeroPredioVisual == null ? "" : numeroPredioVisual;
        this.nombre = nombre == null ? "" : nombre;
        this.extension = extension == null ? "" : extension;
        this.tipo = tipo == null ? "Residente" : tipo;
    }

    /**
     * For extension 204 and a null tipo this gives "Ext: 204 | Residente"; a null extension leaves
     * an empty slot after "Ext:".
     */
    public String getDetalle() {
        return "Ext: " + extension + " | " + tipo;
    }

    public String getDisplayPredio() {
        // Si tiene un número visual (ej: 1100), lo muestra; si no, muestra el id interno
        if (numeroPredioVisual.isEmpty()) {
            // An empty visual number covers both null and empty input, because the constructor
            // maps null to an empty string; idPredio 7 then displays as 7.
            return String.valueOf(idPredio);
        }
        return numeroPredioVisual;
    }

    public String getExtension() {
        return extension;
    }

    public int getIdPredio() {
        return idPredio;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNumeroPredioVisual() {
        return numeroPredioVisual;
    }

    public String getTipo() {
        return tipo;
    }
}
