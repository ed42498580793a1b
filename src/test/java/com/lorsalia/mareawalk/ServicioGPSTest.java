/*
 * Checks the location-recording service through Telefono. Fixes fed to the LocationManager change
 * the distance read back from the bridge's estado JSON, and crossing a kilometre posts
 * notification 2 and speaks its text. JUnit builds a new instance for each test, so every test
 * gets a fresh Telefono with location already granted.
 */
package com.lorsalia.mareawalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class ServicioGPSTest {

    private final Telefono t = new Telefono(Telefono.UBICACION);
    private final NotificationManager nm = (NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE);

    private double metros() throws Exception {
        return new JSONObject((String) t.puente("estado")).getDouble("m");
    }

    private Notification km() { return shadowOf(nm).getNotification(2); }

    private static String texto(Notification n, String clave) { return n.extras.getCharSequence(clave).toString(); }

    private static List<String> dicho() {
        TextToSpeech voz = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(voz).getSpokenTextList();
    }

    @Test
    public void grabaLosFixesDelGps() throws Exception {
        t.puente("iniciar");
        // 0.001 degrees of latitude is about 111 m, hence the check to within one metre.
        t.fix(-38.0, -57.55, 5);
        t.fix(-38.001, -57.55, 5);
        double m = metros();
        assertEquals(111, m, 1);
        t.fix(-38.01, -57.55, 50);                     // impreciso: no suma
        assertEquals(m, metros(), 0);
        assertEquals(50, new JSONObject((String) t.puente("estado")).getDouble("acc"), 0);
        t.fix(-38.00102, -57.55, 5);                   // 2 m: no suma
        assertEquals(m, metros(), 0);
        t.fix(-38.00105, -57.55, 5);                   // 5,5 m desde el punto guardado
        assertEquals(m + 5.5, metros(), 0.2);

        m = metros();
        t.puente("pausar");
        t.puente("iniciar");
        t.fix(-38.01, -57.55, 5);                      // primer punto del tramo nuevo
        assertEquals(m, metros(), 0);
        t.fix(-38.011, -57.55, 5);
        assertEquals(m + 111, metros(), 1);

        t.puente("terminar");
        // With the walk ended, a new start command makes the service stop itself, and
        // Telefono.atender then destroys it.
        t.app.startService(new Intent(t.app, ServicioGPS.class));
        t.atender();
        assertNull(t.servicio);
    }

    @Test
    public void anunciaCadaKilometroConElClima() throws Exception {
        t.puente("clima", "Hay 21 grados.");
        t.puente("iniciar");
        t.fix(-38.0, -57.55, 5);
        // The segment start moves back 386 s. A fix 0.0095 degrees away, about 1056 m, then
        // crosses kilometre 1 at 6 minutes 2x seconds; the pattern leaves room for the seconds
        // Telefono.fix adds. The stored weather text is appended.
        t.atrasar(386);
        t.fix(-38.0095, -57.55, 5);
        assertEquals("¡Kilómetro 1!", texto(km(), Notification.EXTRA_TITLE));
        String aviso = texto(km(), Notification.EXTRA_TEXT);
        assertTrue(aviso, aviso.matches("Este tramo: 6 minutos 2\\d segundos\\. Hay 21 grados\\."));
        assertEquals(List.of("Kilómetro 1. " + aviso), dicho());

        t.puente("voz", false);
        // Voice is turned off and the weather time moved 3 hours back. The kilometre-2 text then
        // ends without weather, and no new utterance is added.
        t.app.getSharedPreferences("ajustes", Context.MODE_PRIVATE).edit()
                .putLong("climaHora", System.currentTimeMillis() - 3 * 3600000L).commit();
        t.fix(-38.0185, -57.55, 5);
        assertEquals("¡Kilómetro 2!", texto(km(), Notification.EXTRA_TITLE));
        assertTrue(texto(km(), Notification.EXTRA_TEXT).endsWith(" segundos. "));
        assertEquals(1, dicho().size());
    }

    @Test
    public void noRepiteKilometrosYAnunciaSoloElUltimo() throws Exception {
        t.puente("iniciar");
        t.fix(-38.0, -57.55, 5);
        t.fix(-38.0095, -57.55, 5);
        assertNotNull(km());

        t.servicio.destroy();                          // el sistema mata el servicio
        t.servicio = null;
        nm.cancelAll();
        t.volver();
        // After the restart, the distance already recorded is kept, so being past kilometre 1
        // again posts and says nothing.
        t.fix(-38.0097, -57.55, 5);
        assertNull(km());
        assertEquals(0, dicho().size());

        // 0.028 degrees is about 3.1 km from the start, crossing two kilometres with a single fix.
        // Only kilometre 3 is notified and spoken, once.
        t.fix(-38.028, -57.55, 5);                     // cruza los kilómetros 2 y 3
        assertEquals("¡Kilómetro 3!", texto(km(), Notification.EXTRA_TITLE));
        assertEquals(1, dicho().size());
    }
}
