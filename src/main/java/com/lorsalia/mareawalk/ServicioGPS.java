/*
 * Records the active walk in the background as a foreground service: it feeds GPS fixes to
 * Caminata.punto and announces each new kilometre by notification and speech. onStartCommand sets
 * up location updates, a wake lock and text-to-speech only once, and stops the service when no
 * walk is active; onDestroy releases them. Announcements compare the count of stored splits
 * against avisados. The weather line comes from the preferences file "ajustes" written by
 * MainActivity.
 */
package com.lorsalia.mareawalk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.json.JSONArray;

/** Servicio con notificación persistente mientras hay caminata en marcha. */
public class ServicioGPS extends Service implements LocationListener {

    private LocationManager gps;
    private PowerManager.WakeLock despierto;
    private TextToSpeech voz;
    private boolean vozLista;
    private int avisados;   // kilómetros ya anunciados

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent i, int flags, int id) {
        // The ongoing notification is posted before any early return, so each start command keeps
        // it current.
        startForeground(1, aviso());
        if (!Caminata.activa(this)) { stopSelf(); return START_NOT_STICKY; }
        // A non-null gps means updates are already registered; registering again would duplicate
        // fixes.
        if (gps != null) return START_STICKY;     // ya grabando: el foreground ya se actualizó
        // Starting from the stored split count keeps a restarted service from re-announcing
        // kilometres already finished.
        avisados = kilometros();                  // no repetir anuncios de km ya hechos
        voz = new TextToSpeech(this, estado -> {
            if (estado == TextToSpeech.SUCCESS) {
                voz.setLanguage(new Locale("es", "US"));
                // Speech setup finishes asynchronously; until vozLista is set, announcements are
                // only shown, not spoken.
                vozLista = true;
            }
        });
        try {
            gps = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Fixes arrive every 2 s with no distance threshold; the 5 m and 30 m filters live in
            // Caminata.punto.
            gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
            despierto = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mareawalk:gps");
            // The partial wake lock keeps the CPU running for fixes and is capped at six hours, so
            // it cannot stay held indefinitely.
            despierto.acquire(6 * 60 * 60 * 1000L);
        } catch (SecurityException | IllegalArgumentException e) {
            // A revoked location permission or a missing GPS provider ends the service without a
            // sticky restart.
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    /** El canal sólo si el aparato es API 26 o más, por
     *  reflexión para que la clase no se resuelva en los más viejos. */
    private void canal(Notification.Builder b, String id, String nombre, int importancia) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Any reflective failure here is rethrown unchecked, so a broken channel setup
                // crashes the caller.
                Class<?> clase = Class.forName("android.app.NotificationChannel");
                Object c = clase.getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(id, nombre, importancia);
                NotificationManager.class.getMethod("createNotificationChannel", clase).invoke(
                        getSystemService(NOTIFICATION_SERVICE), c);
                Notification.Builder.class.getMethod("setChannelId", String.class).invoke(b, id);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
    }

    private Notification aviso() {
        // Tapping the notification opens MainActivity, reusing it if it is already on top.
        Notification.Builder b = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("MareaWalk está grabando")
                .setContentText("Tocá para ver tu caminata")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE));
        canal(b, "grabacion", "Grabación de caminata", NotificationManager.IMPORTANCE_LOW);
        return b.build();
    }

    @Override
    public void onLocationChanged(Location l) {
        Caminata.punto(this, l);
        int ahora = kilometros();
        // When one fix completes several kilometres, only the newest is announced, because
        // avisados jumps straight to it.
        if (ahora > avisados) { avisados = ahora; avisarKm(ahora); }
    }

    private int kilometros() {
        JSONArray p = Caminata.actual(this).optJSONArray("parciales");
        return p == null ? 0 : p.length();
    }

    /** +1 km: anuncia en pantalla y en voz el tramo y el clima fresco. */
    private void avisarKm(int km) {
        // The split for kilometre km is at index km-1. For example, 385.6 s rounds to 386 and
        // reads as 6 minutos 26 segundos.
        int seg = (int) Math.round(Caminata.actual(this).optJSONArray("parciales")
                .optDouble(km - 1));
        String tramo = (seg / 60) + " minutos " + (seg % 60) + " segundos";
        SharedPreferences pf = getSharedPreferences("ajustes", MODE_PRIVATE);
        // Weather is added only if it was stored less than two hours ago; with no timestamp, the
        // default 0 makes it stale and empty.
        String clima = System.currentTimeMillis() - pf.getLong("climaHora", 0) < 2 * 3600000
                ? pf.getString("clima", "") : "";
        String texto = "Este tramo: " + tramo + ". " + clima;

        Notification.Builder b = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("¡Kilómetro " + km + "!")
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setAutoCancel(true);
        // The fixed notification id 2 makes each kilometre notification replace the previous one.
        canal(b, "kilometros", "Avance por kilómetro", NotificationManager.IMPORTANCE_DEFAULT);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, b.build());

        // Speech defaults to on when the page never stored a preference; QUEUE_ADD lets
        // announcements queue rather than cut each other off.
        if (vozLista && pf.getBoolean("voz", true)) {
            voz.speak("Kilómetro " + km + ". " + texto, TextToSpeech.QUEUE_ADD, null, "km" + km);
        }
    }

    @Override public void onStatusChanged(String p, int s, Bundle e) { }
    @Override public void onProviderEnabled(String p) { }
    @Override public void onProviderDisabled(String p) { }

    @Override
    public void onDestroy() {
        // The null checks matter because onStartCommand can stop before these objects are created.
        if (gps != null) gps.removeUpdates(this);
        if (voz != null) voz.shutdown();
        if (despierto != null && despierto.isHeld()) despierto.release();
        super.onDestroy();
    }
}
