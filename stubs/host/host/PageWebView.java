/*
 * Stand-in for the page's side of the WebView (the web app is not in this repo): a Robolectric
 * shadow of WebView, listed in robolectric.properties, that records every script the app
 * evaluates and answers its callback as the page would. The page defines no
 * window.__hcHardwareBack unless the host says it handles back presses.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    /** Scripts evaluated and not yet taken by the host. */
    public static final ConcurrentLinkedQueue<String> scripts = new ConcurrentLinkedQueue<>();
    /** What the page's window.__hcHardwareBack answers; false: it has none. */
    public static volatile boolean handlesBack;

    /** The page is loaded whole. */
    @Implementation
    protected int getProgress() {
        return 100;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback == null) return;
        String value = script.contains("__hcHardwareBack") ? String.valueOf(handlesBack) : "null";
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
    }
}
