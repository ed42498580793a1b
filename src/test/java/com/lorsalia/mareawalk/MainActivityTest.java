/*
 * Drives MainActivity and its page bridge through Telefono under Robolectric and checks what
 * reaches the system: permission requests, the URL loaded into the WebView, intercepted asset
 * requests, started activities and services, and the shared photo. Each test builds its own
 * Telefono, with the location permissions granted up front or left ungranted, and calls bridge
 * methods by name as the page would. Telefono.puente also runs pending main-looper work and the
 * service starts and stops it produced. Elapsed time comes from atrasar moving the segment start
 * back rather than from waiting, so durations are checked to within one second.
 */
package com.lorsalia.mareawalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGINA = "https://appassets.androidplatform.net/index.html";

    /**
     * Builds a minimal main-frame GET request, enough for the tests to call shouldInterceptRequest
     * and shouldOverrideUrlLoading directly.
     */
    private static WebResourceRequest pedido(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Parses the bridge's estado string as JSON. After terminar it is "{}", so reading fields from
     * it would throw.
     */
    private static JSONObject estado(Telefono t) throws Exception {
        return new JSONObject((String) t.puente("estado"));
    }

    @Test
    public void abreLaPaginaCuandoSeContestaElPermiso() {
        Telefono t = new Telefono();
        ShadowActivity.PermissionsRequest p = shadowOf(t.pantalla.get()).getLastRequestedPermission();
        assertEquals(1, p.requestCode);
        assertArrayEquals(Telefono.UBICACION, p.requestedPermissions);
        assertNull(shadowOf(t.web).getLastLoadedUrl());
        t.responder(false, Telefono.UBICACION);
        assertEquals(PAGINA, shadowOf(t.web).getLastLoadedUrl());

        assertEquals(PAGINA, shadowOf(new Telefono(Telefono.UBICACION).web).getLastLoadedUrl());
    }

    @Test
    public void sirveIndexHtmlSoloParaSuHost() throws Exception {
        Telefono t = new Telefono(Telefono.UBICACION);
        WebResourceResponse r = shadowOf(t.web).getWebViewClient().shouldInterceptRequest(t.web, pedido(PAGINA));
        assertEquals("text/html", r.getMimeType());
        try (InputStream in = r.getData()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), in.readAllBytes());
        }
        assertNull(shadowOf(t.web).getWebViewClient().shouldInterceptRequest(t.web, pedido("https://ejemplo.com/")));
    }

    @Test
    public void caminataDesdeLaPagina() throws Exception {
        Telefono sin = new Telefono();
        // Without location permission, iniciar returns a message for the page instead of "ok" and
        // starts no service.
        assertEquals("Permití la ubicación precisa y tocá Iniciar otra vez.", sin.puente("iniciar"));
        assertNull(sin.servicio);
        assertFalse(Caminata.activa(sin.app));
        sin.pantalla.destroy();

        Telefono t = new Telefono(Telefono.UBICACION);
        assertEquals("ok", t.puente("iniciar"));
        assertNotNull(t.servicio);
        // Moves the segment start 60 s back. The 60 s that pass during the pause are added the
        // same way but must not count, so s stays near 60.
        t.atrasar(60);
        t.puente("pausar");
        assertNull(t.servicio);
        t.atrasar(60);
        JSONObject e = estado(t);
        assertEquals("pausa", e.getString("estado"));
        assertEquals(60, e.getDouble("s"), 1);

        // Resuming opens a second segment, so tramos has two entries. s still reads about 60
        // because the new segment has only just begun.
        assertEquals("ok", t.puente("iniciar"));
        assertNotNull(t.servicio);
        e = estado(t);
        assertEquals(60, e.getDouble("s"), 1);
        assertEquals(2, e.getJSONArray("tramos").length());

        JSONObject fin = new JSONObject((String) t.puente("terminar"));
        assertEquals(60, fin.getDouble("s"), 1);
        // No GPS fixes were delivered, so the summary has exactly 0 metres.
        assertEquals(0, fin.getDouble("m"), 0);
        assertNull(t.servicio);
        assertEquals("{}", t.puente("estado"));
    }

    @Test
    public void permisoDeFondoYAjustes() throws Exception {
        Telefono t = new Telefono();
        t.puente("permisoFondo");
        assertEquals(1, shadowOf(t.pantalla.get()).getLastRequestedPermission().requestCode);
        t.responder(true, Telefono.UBICACION);
        t.puente("permisoFondo");
        ShadowActivity.PermissionsRequest p = shadowOf(t.pantalla.get()).getLastRequestedPermission();
        assertEquals(2, p.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, p.requestedPermissions);
        assertEquals(false, t.puente("tieneFondo"));
        t.responder(true, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertEquals(true, t.puente("tieneFondo"));

        shadowOf(t.app).clearNextStartedActivities();
        // Opens the app's details screen in system settings, addressed by a package: URI.
        t.puente("ajustes");
        Intent i = shadowOf(t.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals(Uri.parse("package:com.lorsalia.mareawalk"), i.getData());
    }

    @Test
    public void compartirLaFoto() throws Exception {
        Telefono t = new Telefono(Telefono.UBICACION);
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
        // compartir decodes the Base64, stores the bytes behind Imagenes.URI and opens a chooser
        // that wraps an ACTION_SEND with read permission granted on that URI.
        t.puente("compartir", Base64.encodeToString(jpeg, Base64.DEFAULT));
        Intent elegir = shadowOf(t.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        assertEquals("Compartir mi caminata", elegir.getStringExtra(Intent.EXTRA_TITLE));
        Intent envio = elegir.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("image/jpeg", envio.getType());
        assertEquals(Imagenes.URI, envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        try (InputStream in = t.app.getContentResolver().openInputStream(Imagenes.URI)) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
        // The provider reports one row, with the file name and the byte count of what was stored.
        try (Cursor c = t.app.getContentResolver().query(Imagenes.URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("mareawalk.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(jpeg.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // A string that is not valid Base64 starts no activity.
        t.puente("compartir", "no=base64");
        assertNull(shadowOf(t.app).getNextStartedActivity());
    }

    @Test
    public void elSelectorDeArchivosDevuelveLaFoto() {
        Telefono t = new Telefono(Telefono.UBICACION);
        // The lambda can only capture an effectively final variable, so the result is stored in a
        // one-element array.
        Uri[][] recibido = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> recibido[0] = v;
        Intent elegir = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        assertTrue(shadowOf(t.web).getWebChromeClient().onShowFileChooser(t.web, cb,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return elegir; }
                }));
        // The chooser intent is started for a result with request code 3. The returned Intent's
        // data reaches the page's callback as a one-element URI array.
        assertEquals(3, shadowOf(t.pantalla.get()).getNextStartedActivityForResult().requestCode);
        Uri foto = Uri.parse("content://fotos/1");
        shadowOf(t.pantalla.get()).receiveResult(elegir, Activity.RESULT_OK, new Intent().setData(foto));
        assertArrayEquals(new Uri[] { foto }, recibido[0]);
    }

    @Test
    public void vueltaNotificacionYEnlaces() throws Exception {
        Telefono t = new Telefono(Telefono.UBICACION);
        // Returning to the foreground with no walk running starts no service.
        t.volver();
        assertNull(t.servicio);
        t.puente("iniciar");
        t.servicio.destroy();
        t.servicio = null;
        // After the service is destroyed as the system would, returning to the foreground starts
        // it again and calls window.alVolver, if the page defines it.
        t.volver();
        assertNotNull(t.servicio);
        assertEquals("window.alVolver && window.alVolver()", shadowOf(t.web).getLastEvaluatedJavascript());

        NotificationManager nm = (NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping notification 1 opens MainActivity.
        Intent toque = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());

        shadowOf(t.app).clearNextStartedActivities();
        // The app's own page stays in the WebView: false is returned and nothing is started. Other
        // URLs go to an ACTION_VIEW activity and return true.
        assertFalse(shadowOf(t.web).getWebViewClient().shouldOverrideUrlLoading(t.web, pedido(PAGINA)));
        assertNull(shadowOf(t.app).getNextStartedActivity());
        assertTrue(shadowOf(t.web).getWebViewClient().shouldOverrideUrlLoading(t.web, pedido("https://ejemplo.com/")));
        Intent ver = shadowOf(t.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals(Uri.parse("https://ejemplo.com/"), ver.getData());
        shadowOf(t.app).checkActivities(true);   // ninguna app atiende este esquema
        // With activity checking on, a scheme that no activity handles still gives true and throws
        // nothing.
        assertTrue(shadowOf(t.web).getWebViewClient().shouldOverrideUrlLoading(t.web, pedido("nadie:algo")));
    }
}
