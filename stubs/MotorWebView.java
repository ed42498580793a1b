/*
 * Stand-in for the WebView engine, which Robolectric doesn't have (WebViewFactory.getProvider fails
 * there): a Robolectric shadow, named in robolectric.properties, that does the engine's part of
 * WebChromeClient.FileChooserParams.parseResult, turning the file picker's result into the URIs the
 * page's callback receives.
 */
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class MotorWebView {

    @Implementation
    protected static Uri[] parseResult(int codigo, Intent datos) {
        if (codigo != Activity.RESULT_OK || datos == null) return null;   // cancelado
        ClipData varios = datos.getClipData();
        if (varios != null) {
            Uri[] uris = new Uri[varios.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = varios.getItemAt(i).getUri();
            return uris;
        }
        return datos.getData() == null ? null : new Uri[] { datos.getData() };
    }
}
