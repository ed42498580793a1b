/*
 * Stand-in for the phone under Robolectric, shared by the tests and Arranque: it does only the
 * host's part. It opens MainActivity, answers permission requests, calls the bridge the page sees as
 * window.Android, runs ServicioGPS when the app starts or stops it, finishes text-to-speech setup
 * as an engine would, and delivers GPS fixes through the LocationManager.
 */
package com.lorsalia.mareawalk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** El teléfono: lo que Android haría alrededor de la app. */
class Telefono {

    static final String[] UBICACION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS
    };

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> pantalla;
    final WebView web;
    ServiceController<ServicioGPS> servicio;

    /** Abre la app con estos permisos ya concedidos. */
    Telefono(String... permisos) {
        shadowOf(app).grantPermissions(permisos);
        pantalla = Robolectric.buildActivity(MainActivity.class).setup();
        web = (WebView) ((ViewGroup) pantalla.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** El usuario contesta el último pedido de permisos: los concede o los niega, y el resultado
     *  vuelve a la actividad por donde Android lo entrega. */
    void responder(boolean concede, String... permisos) {
        if (concede) shadowOf(app).grantPermissions(permisos);
        else shadowOf(app).denyPermissions(permisos);
        int[] r = new int[permisos.length];
        for (int i = 0; i < r.length; i++) r[i] = app.checkSelfPermission(permisos[i]);
        Intent datos = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permisos)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, r);
        shadowOf(pantalla.get()).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(pantalla.get()).getLastRequestedPermission().requestCode, Activity.RESULT_OK, datos);
        atender();
    }

    /** Una llamada de la página: window.Android.metodo(args). */
    Object puente(String metodo, Object... args) throws Exception {
        Object puente = shadowOf(web).getJavascriptInterface("Android");
        for (Method m : puente.getClass().getMethods()) {
            if (m.getName().equals(metodo) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                Object r = m.invoke(puente, args);
                atender();
                return r;
            }
        }
        throw new NoSuchMethodException(metodo);
    }

    /** El próximo fix del GPS, dos segundos después del anterior como los pidió ServicioGPS,
     *  entregado por el LocationManager. */
    void fix(double lat, double lon, float precision) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(precision);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        atender();
    }

    /** Para las pruebas: corre hacia atrás el comienzo del tramo en curso, como si hubieran
     *  pasado esos segundos. */
    void atrasar(long segundos) throws JSONException {
        SharedPreferences p = app.getSharedPreferences("caminata", Context.MODE_PRIVATE);
        JSONObject j = new JSONObject(p.getString("datos", "{}"));
        p.edit().putString("datos", j.put("desde", j.getLong("desde") - segundos * 1000).toString()).commit();
    }

    /** La app pasa a segundo plano y vuelve. */
    void volver() {
        pantalla.pause().resume();
        atender();
    }

    /** Corre lo pendiente y hace con ServicioGPS lo que Android hace con sus inicios y paradas. */
    void atender() {
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStoppedService() != null) parar();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (servicio == null) {
                servicio = Robolectric.buildService(ServicioGPS.class, i).create();
                servicio.startCommand(0, 1);
                TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
                if (voz != null) shadowOf(voz).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            } else {
                servicio.withIntent(i).startCommand(0, 1);
            }
            if (shadowOf(servicio.get()).isStoppedBySelf()) parar();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void parar() {
        if (servicio != null) servicio.destroy();
        servicio = null;
    }
}
