// Stand-in for the device's WebView engine, which Robolectric (the app's host here) doesn't run: it meets the
// one-time import of the old web shell's records (NativeLegacyReader) as a fresh install's WebView does: the page
// loads and the read script finds empty storage.
// Registered for every test and the start in src/test/resources/robolectric.properties.
package stub;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class FreshWebStorage extends ShadowWebView {
    @RealObject private WebView real;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(real, url));
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        Matcher owner = Pattern.compile("const o=(\\d+),").matcher(script);
        // Any other script gets no callback here, unlike Android WebView, which hands every
        // script's result to its callback.
        if (!owner.find()) return;
        long id = Long.parseLong(owner.group(1));
        JSONObject values = new JSONObject();
        try {
            values.put("manhui-cart-" + (id == 0 ? "guest" : id), JSONObject.NULL);
            if (id > 0) values.put("manhui-account-cart-v1:" + id + ":meta", JSONObject.NULL).put("manhui-checkout-intents-" + id, JSONObject.NULL);
            String value = new JSONObject().put("version", 1).put("owner", id).put("complete", true).put("values", values).toString();
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
