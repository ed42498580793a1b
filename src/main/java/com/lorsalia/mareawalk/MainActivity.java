/*
 * Hosts the walking interface in a full-screen WebView and gives its JavaScript a bridge, named
 * Android, to the walk state and the phone. The page is served from the bundled index.html under a
 * fixed host. It loads only once fine location is held or its permission request has been
 * answered. Bridge calls drive Caminata and start or stop ServicioGPS. onResume restarts the
 * service for a walk still marked active and tells the page to redraw. Shared images go through
 * Imagenes, and file picks come back through onActivityResult.
 */
package com.lorsalia.mareawalk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Pantalla única: el WebView con la interfaz y el puente hacia el teléfono. */
public class MainActivity extends Activity {

    private static final String HOST = "appassets.androidplatform.net";
    private WebView web;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        setContentView(web);
        web.addJavascriptInterface(new Puente(), "Android");

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);
        // Appending an app tag to the stock user agent lets requests from the page identify the
        // app.
        s.setUserAgentString(s.getUserAgentString() + " MareaWalk/1.0 (com.lorsalia.mareawalk)");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origen, GeolocationPermissions.Callback cb) {
                // Location is allowed only when the origin string contains the app's own host; any
                // other origin is refused.
                cb.invoke(origen, origen.contains(HOST), false); // sin caché: cada uso se pregunta otra vez
            }

            // Selector de archivos. El resultado lo entrega onActivityResult;
            // si no hay actividad que lo atienda, se devuelve false.
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // WebView expects each chooser callback to be answered once, so an unanswered
                // earlier one is resolved with null before being replaced.
                if (selector != null) selector.onReceiveValue(null);
                selector = cb;
                try {
                    // onActivityResult matches request code 3 to route the pick back to selector.
                    startActivityForResult(p.createIntent(), 3);
                    return true;
                } catch (ActivityNotFoundException e) {
                    selector = null;
                    return false;
                }
            }
        });

        // Sirve index.html de los assets para el host propio.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Every request to the app host, whatever its path, is answered with index.html;
                // other hosts return null and load normally.
                if (HOST.equals(r.getUrl().getHost())) {
                    try {
                        InputStream in = getAssets().open("index.html");
                        return new WebResourceResponse("text/html", "utf-8", in);
                    } catch (IOException ignorar) { }
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Navigation inside the app host stays in the WebView; any other URL goes to an
                // external viewer, or nowhere when no app handles it.
                if (HOST.equals(r.getUrl().getHost())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, r.getUrl())); // enlaces externos
                } catch (ActivityNotFoundException ignorar) { }
                return true;
            }
        });

        // Without fine location the page is not loaded yet; onRequestPermissionsResult loads it
        // once the request is answered.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            abrir();
        } else {
            pedirUbicacion();
        }
    }

    private void abrir() { web.loadUrl("https://" + HOST + "/index.html"); }

    // Selector de archivos (galería / cámara): el resultado vuelve
    // por acá y se le pasa tal cual a la interfaz web.
    private ValueCallback<Uri[]> selector;
    @Override
    protected void onActivityResult(int pedido, int codigo, Intent datos) {
        if (pedido == 3 && selector != null) {
            // parseResult turns the result code and intent into the URI array, or null on cancel,
            // which the page then receives.
            selector.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(codigo, datos));
            selector = null;
        }
    }

    private void pedirUbicacion() {
        requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS
        }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int p, String[] per, int[] r) {
        // Only request code 1 loads the page; results for the background request, code 2, are not
        // acted on here.
        if (p == 1) abrir();  // se abre la interfaz aunque se haya negado
    }

    private boolean tiene(String permiso) {
        return checkSelfPermission(permiso) == PackageManager.PERMISSION_GRANTED;
    }

    /** Vuelta a primer plano: si hay caminata, rearmar el servicio y avisar
     *  a la interfaz para que repinte desde el estado real. */
    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // Starting an already running ServicioGPS only refreshes its notification, so this call is
        // repeated on every resume.
        if (Caminata.activa(this) && tiene(Manifest.permission.ACCESS_FINE_LOCATION)) {
            startService(new Intent(this, ServicioGPS.class));
        }
        // The guard skips the call when the page defines no alVolver, and no result is collected.
        web.evaluateJavascript("window.alVolver && window.alVolver()", null);
    }

    @Override protected void onPause() { web.onPause(); super.onPause(); }

    /** Leído desde JavaScript como window.Android.xxx() */
    private class Puente {
        /**
         * Bridge methods run on a WebView background thread, so UI work is posted with
         * runOnUiThread. Caminata's synchronized methods keep these calls from interleaving with
         * the service's fixes.
         */
        @JavascriptInterface
        public String iniciar() {
            if (!tiene(Manifest.permission.ACCESS_FINE_LOCATION)) {
                runOnUiThread(MainActivity.this::pedirUbicacion);
                // Any return other than "ok" is a message for the user, and the walk is not
                // started.
                return "Permití la ubicación precisa y tocá Iniciar otra vez.";
            }
            Caminata.iniciar(MainActivity.this);
            // The walk is marked active first, so the service's own activa check lets it keep
            // running.
            startService(new Intent(MainActivity.this, ServicioGPS.class));
            return "ok";
        }

        @JavascriptInterface
        public void pausar() {
            Caminata.pausar(MainActivity.this);
            stopService(new Intent(MainActivity.this, ServicioGPS.class));
        }

        @JavascriptInterface
        public String terminar() {
            // State is taken before the service stops, and terminar has already wiped storage, so
            // this string is the only copy left.
            String final_ = Caminata.terminar(MainActivity.this).toString();
            stopService(new Intent(MainActivity.this, ServicioGPS.class));
            return final_;
        }

        @JavascriptInterface
        public String estado() { return Caminata.actual(MainActivity.this).toString(); }

        @JavascriptInterface
        public boolean tieneFondo() {
            // Before API 29 there is no separate background location permission, so foreground
            // location suffices.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || tiene(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        @JavascriptInterface
        public void permisoFondo() {
            runOnUiThread(() -> {
                // Background location is requested only after fine location is held; otherwise the
                // ordinary location request is made instead.
                if (!tiene(Manifest.permission.ACCESS_FINE_LOCATION)) pedirUbicacion();
                else requestPermissions(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 2);
            });
        }

        @JavascriptInterface
        public void clima(String clima) {
            // The timestamp lets ServicioGPS drop weather text that is older than two hours.
            getSharedPreferences("ajustes", MODE_PRIVATE).edit()
                    .putString("clima", clima).putLong("climaHora", System.currentTimeMillis()).apply();
        }

        @JavascriptInterface
        public void voz(boolean activa) {
            getSharedPreferences("ajustes", MODE_PRIVATE).edit().putBoolean("voz", activa).apply();
        }

        /** Imagen JPEG recibida en base64. En caché privada puede
         *  reescribirse sin pedir permisos; se entrega por el provider. */
        @JavascriptInterface
        public void compartir(String base64) {
            // The file is overwritten each time. Undecodable base64 or a write error ends the call
            // silently, with no share.
            try (FileOutputStream f = new FileOutputStream(new File(getCacheDir(), Imagenes.ARCHIVO))) {
                f.write(Base64.decode(base64, Base64.DEFAULT));
            } catch (IOException | IllegalArgumentException e) { return; }

            Intent envio = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Imagenes.URI)
                    .putExtra(Intent.EXTRA_TEXT, "Mi caminata en la playa con MareaWalk 🌊")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting the ClipData lets the read grant carry through createChooser to whichever
            // app is picked.
            envio.setClipData(ClipData.newRawUri("caminata", Imagenes.URI));
            startActivity(Intent.createChooser(envio, "Compartir mi caminata"));
        }

        /** Abre los ajustes de la app. */
        @JavascriptInterface
        public void ajustes() {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        }
    }
}
