/*
 * The start: runs MareaWalk under Robolectric, its host here, and reads from standard input one
 * line for each thing the user or the phone does (see README). After each line it prints what
 * changed on the phone. Every answer comes from the app's own code through Telefono.
 * Run: mvn -q test-compile exec:java
 */
package com.lorsalia.mareawalk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/** La app en marcha, manejada desde la entrada estándar. */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    public static void main(String[] args) {
        for (Failure f : JUnitCore.runClasses(Arranque.class).getFailures()) System.out.println(f.getTrace());
        System.exit(0);   // el looper de Robolectric no termina solo
    }

    private Telefono tel;
    private String pagina;
    private ShadowActivity.PermissionsRequest pedido;
    private Map<Integer, String> avisos = new HashMap<>();
    private boolean grabando;

    /**
     * Prints the phone's starting state once, then handles one command per line until standard
     * input ends. Each line is echoed with "> " and any result with "= ". mirar runs after every
     * line, even one that failed, so the printed state always matches the phone.
     */
    @Test
    public void usar() throws Exception {
        tel = new Telefono();
        mirar();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linea; (linea = in.readLine()) != null; ) {
            if (linea.isBlank()) continue;
            System.out.println("> " + linea);
            try {
                // The split limit of 2 keeps the rest of the line whole. For example, "fix -38.0
                // -57.55 5" becomes "fix" and "-38.0 -57.55 5", and hacer splits the rest again.
                Object r = hacer(linea.trim().split("\\s+", 2));
                if (r != null) System.out.println("= " + r);
            } catch (InvocationTargetException e) {
                System.out.println("  error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("  no se entiende \"" + linea + "\" (" + e + "); se saltea");
            }
            mirar();
        }
    }

    /**
     * Turns one command into a call on Telefono. Commands that only change the phone return null,
     * so nothing is printed after "=".
     */
    private Object hacer(String[] p) throws Exception {
        String resto = p.length > 1 ? p[1] : "";
        String[] fondo = { Manifest.permission.ACCESS_BACKGROUND_LOCATION };
        switch (p[0]) {
            case "permitir":
            case "negar":
                // "permitir fondo" or "negar fondo" answers with only the background-location
                // permission. Any other rest answers for the three permissions in
                // Telefono.UBICACION.
                tel.responder(p[0].equals("permitir"), resto.equals("fondo") ? fondo : Telefono.UBICACION);
                return null;
            case "fix":
                // Expects latitude, longitude and accuracy. With fewer numbers the array index
                // fails and the line is skipped.
                String[] f = resto.split("\\s+");
                tel.fix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]));
                return null;
            case "volver":
                tel.volver();
                return null;
            case "tocar":
                NotificationManager nm = (NotificationManager) tel.app.getSystemService(Context.NOTIFICATION_SERVICE);
                // Fires the content intent of notification 1. Without such a notification this
                // step throws and the general catch skips the line.
                shadowOf(nm).getNotification(1).contentIntent.send();
                tel.atender();
                return null;
            case "voz":
                // Only "true", in any letter case, turns voice on. Any other text gives false.
                return tel.puente("voz", Boolean.parseBoolean(resto));
            case "clima":
                return tel.puente("clima", resto);
            case "compartir":
                // Reads the file at the given path and hands it over in Base64, the form the
                // bridge's compartir receives.
                return tel.puente("compartir", Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(resto))));
            default:
                // Any other word becomes a bridge call with no arguments. Extra text is rejected,
                // so such a line is reported as not understood.
                if (!resto.isEmpty()) throw new IllegalArgumentException(resto);
                return tel.puente(p[0]);
        }
    }

    /** Imprime lo que cambió en el teléfono desde la última línea. */
    private void mirar() {
        String url = shadowOf(tel.web).getLastLoadedUrl();
        // The assignment inside the print records the new URL, so each page is printed once.
        if (!Objects.equals(url, pagina)) System.out.println("  página: " + (pagina = url));
        ShadowActivity.PermissionsRequest p = shadowOf(tel.pantalla.get()).getLastRequestedPermission();
        // Compares by reference: each new request object is printed even if it asks for the same
        // permissions, and a null request is never printed.
        if (p != pedido && (pedido = p) != null) {
            System.out.println("  pide permisos (" + p.requestCode + "): " + Arrays.toString(p.requestedPermissions));
        }
        // Drains the queue of started activities. Permission-request intents are left out because
        // the "pide permisos" line already shows them.
        for (Intent i; (i = shadowOf(tel.app).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) System.out.println("  abre: " + describir(i));
        }
        // Notifications are rebuilt from scratch each time. New ones and ones whose "title | text"
        // changed are printed, and ids that have disappeared are reported as removed.
        Map<Integer, String> ahora = new HashMap<>();
        NotificationManager nm = (NotificationManager) tel.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            Bundle e = n.getNotification().extras;
            String s = e.getCharSequence(Notification.EXTRA_TITLE) + " | " + e.getCharSequence(Notification.EXTRA_TEXT);
            ahora.put(n.getId(), s);
            if (!s.equals(avisos.get(n.getId()))) System.out.println("  notificación " + n.getId() + ": " + s);
        }
        for (Integer id : avisos.keySet()) if (!ahora.containsKey(id)) System.out.println("  notificación " + id + ": quitada");
        avisos = ahora;
        TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only the last utterance is available, so only one is printed per line. Clearing it keeps
        // the same text from being printed again after the next line.
        if (voz != null && shadowOf(voz).getLastSpokenText() != null) {
            System.out.println("  dice: " + shadowOf(voz).getLastSpokenText());
            shadowOf(voz).clearLastSpokenText();
        }
        // Prints only when the service changes between running and stopped, keeping grabando in
        // step with tel.servicio.
        if (grabando != (tel.servicio != null)) {
            grabando = !grabando;
            System.out.println("  ServicioGPS: " + (grabando ? "en marcha" : "detenido"));
        }
    }

    /**
     * Builds a one-line description from the action, the short class name, type, data and extras.
     * An Intent held as an extra is described recursively inside brackets, as with a chooser
     * wrapping a send. The trim removes the leading space left when the action is null.
     */
    private static String describir(Intent i) {
        StringBuilder s = new StringBuilder(i.getAction() == null ? "" : i.getAction());
        if (i.getComponent() != null) s.append(' ').append(i.getComponent().getShortClassName());
        if (i.getType() != null) s.append(" tipo=").append(i.getType());
        if (i.getData() != null) s.append(" datos=").append(i.getData());
        Bundle e = i.getExtras();
        if (e != null) {
            for (String k : e.keySet()) {
                Object v = e.get(k);
                s.append(' ').append(k).append('=').append(v instanceof Intent ? "[" + describir((Intent) v) + "]" : v);
            }
        }
        return s.toString().trim();
    }
}
