/*
 * Keeps a single walk as one JSON object in the private preferences file "caminata" under the key
 * "datos". Every public method reads that object, changes it and writes it back while holding the
 * class lock. iniciar creates or resumes the walk and opens a new segment, punto adds accepted
 * fixes and distance, pausar freezes the elapsed seconds, and terminar returns the final state and
 * wipes storage. Elapsed time is stored as banked seconds "s" plus "desde", the start of the
 * current run; actual adds the two together only for display.
 */
package com.lorsalia.mareawalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Estado persistente de una caminata + suma de distancia reportada por los fixes. */
final class Caminata {

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("caminata", Context.MODE_PRIVATE);
    }

    private static JSONObject leer(Context c) throws JSONException {
        // With nothing stored, the "{}" default yields an empty object, so estado reads as "" and
        // the walk counts as inactive.
        return new JSONObject(prefs(c).getString("datos", "{}"));
    }

    private static void guardar(Context c, JSONObject j) {
        prefs(c).edit().putString("datos", j.toString()).apply();
    }

    /** Hay una caminata en marcha (no pausada). */
    static synchronized boolean activa(Context c) {
        try {
            return "activo".equals(leer(c).optString("estado"));
        } catch (JSONException e) { return false; }
    }

    /** Inicia o reanuda la caminata. Cada reanudación abre un tramo nuevo
     *  y el reloj sigue desde donde lo dejó. */
    static synchronized void iniciar(Context c) {
        try {
            JSONObject j = leer(c);
            if ("activo".equals(j.optString("estado"))) return;
            long ahora = System.currentTimeMillis();
            // Only the first start sets the start time and zeroes distance and seconds; a resume
            // keeps them.
            if (!j.has("inicio")) {
                j.put("inicio", ahora).put("m", 0).put("s", 0)
                 .put("tramos", new JSONArray());
            }
            // Each start or resume appends an empty segment, so punto never measures distance
            // across a pause gap.
            j.getJSONArray("tramos").put(new JSONArray());
            j.put("estado", "activo").put("desde", ahora);
            guardar(c, j);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Estado para mostrar. Con tiempo vivo incluido si está activa. */
    static synchronized JSONObject actual(Context c) {
        try {
            JSONObject j = leer(c);
            if ("activo".equals(j.optString("estado"))) {
                // The live seconds go only into this freshly read copy; storage still holds the
                // banked value.
                j.put("s", j.getDouble("s") + (System.currentTimeMillis() - j.getLong("desde")) / 1000.0);
            }
            return j;
        } catch (JSONException e) { return new JSONObject(); }
    }

    /** Pausa: congela el reloj y deja de contar distancia y kilómetros. */
    static synchronized void pausar(Context c) {
        if (!activa(c)) return;
        // Saving this copy banks the live seconds into "s". desde is left stale, but the next
        // iniciar replaces it.
        JSONObject j = actual(c);          // tiempo vivo sumado hasta ahora
        try { j.put("estado", "pausa"); } catch (JSONException e) { return; }
        guardar(c, j);
    }

    /** Cierra la caminata y entrega su estado final. */
    static synchronized JSONObject terminar(Context c) {
        JSONObject j = actual(c);
        prefs(c).edit().clear().apply();
        return j;
    }

    /** Por cada km nuevo completado agrega un parcial: el tiempo transcurrido
     *  desde el final de los parciales anteriores. */
    private static void contarKm(JSONObject j, double metros) throws JSONException {
        JSONArray parciales = j.optJSONArray("parciales");
        if (parciales == null) { parciales = new JSONArray(); j.put("parciales", parciales); }
        // Running total of seconds, while previo sums the earlier splits. Example: s=300 and desde
        // 600 s ago give 900; with splits [400] and metros 2050, 2050 ≥ 2000 so 500 is added, then
        // 2050 < 3000 stops the loop.
        double tiempo = j.getDouble("s") + (System.currentTimeMillis() - j.getLong("desde")) / 1000.0;
        double previo = 0;
        for (int i = 0; i < parciales.length(); i++) previo += parciales.getDouble(i);
        while (metros >= (parciales.length() + 1) * 1000) {
            parciales.put(tiempo - previo);
            previo = tiempo;
        }
    }

    /** Registra un fix. Suma distancia solo si ya hay punto, precisión
     *  aceptable y un salto de al menos 5 m desde el punto anterior. */
    static synchronized void punto(Context c, Location l) {
        try {
            JSONObject j = leer(c);
            if (!"activo".equals(j.optString("estado"))) return;
            j.put("acc", l.getAccuracy());
            // Accuracy is stored on every fix, but fixes worse than 30 m add neither points nor
            // distance.
            if (l.getAccuracy() <= 30) {
                JSONArray tramos = j.getJSONArray("tramos");
                JSONArray tramo = tramos.getJSONArray(tramos.length() - 1);
                boolean punto = true;
                if (tramo.length() > 0) {
                    JSONArray p = tramo.getJSONArray(tramo.length() - 1);
                    float[] d = new float[1];
                    Location.distanceBetween(p.getDouble(0), p.getDouble(1),
                            l.getLatitude(), l.getLongitude(), d);
                    // A jump under 5 m is not stored, so the next fix is measured from the older
                    // point and slow steps still add up.
                    punto = d[0] >= 5;
                    if (punto) {
                        double m = j.getDouble("m") + d[0];
                        j.put("m", m);
                        contarKm(j, m);
                    }
                }
                if (punto) {
                    tramo.put(new JSONArray().put(l.getLatitude()).put(l.getLongitude()));
                }
            }
            guardar(c, j);
        } catch (JSONException ignorar) { }
    }
}
