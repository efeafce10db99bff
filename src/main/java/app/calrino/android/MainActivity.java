package app.calrino.android;

import android.app.UiModeManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.calrino.android.capacitor.CalrinoDevicePlugin;
import app.calrino.android.capacitor.CalrinoSharePlugin;
import app.calrino.android.capacitor.CalrinoUpdatePlugin;
import app.calrino.android.capacitor.CalrinoVpnPlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    // JS for the Android hardware-back key: calls window.__hcHardwareBack if the
    // web app defined it and returns true when the web app handled the back press.
    private static final String HARDWARE_BACK_JS =
        "(function(){try{var f=window.__hcHardwareBack;return !!(f&&f());}catch(e){return false;}})()";

    // JS that writes the current viewport insets into documentElement CSS vars.
    // Set by the insets listener; re-applied on every page load via onPageLoaded.
    private volatile String insetsJs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Регистрируем Calrino-native плагины до super.onCreate.
        registerPlugin(CalrinoVpnPlugin.class);
        registerPlugin(CalrinoUpdatePlugin.class);
        registerPlugin(CalrinoDevicePlugin.class);
        registerPlugin(CalrinoSharePlugin.class);
        // TV → принудительно landscape; решаем ещё ДО super.onCreate.
        if (isTelevision()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);

        // Edge-to-edge: рисуем под status/nav-бар, safe-area передаётся в webapp
        // через CSS-переменные (см. inset-listener ниже).
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Bars are fully transparent because content is drawn beneath them.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Android < 11 (API 30): SOFT_INPUT_ADJUST_RESIZE, чтобы окно сжималось,
        // когда появляется клавиатура.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // On API 30 and above, the keyboard height comes from ime() insets in the listener
            // instead.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        View decor = getWindow().getDecorView();
        View content = decor.findViewById(android.R.id.content);

        // Top: systemBars.top; bottom: max(systemBars.bottom, tappableElement.bottom);
        // keyboard: ime().bottom. Все значения переводятся в dp и пишутся в CSS-переменные.
        ViewCompat.setOnApplyWindowInsetsListener(decor, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets tappable = windowInsets.getInsets(WindowInsetsCompat.Type.tappableElement());
            float density = getResources().getDisplayMetrics().density;
            // These values are dp, rounded half up (for example 63 px / 2.0 gives 32).
            int topDp = Math.round(bars.top / density);
            // Takes the larger of the two bottom insets so the web app clears whichever is taller.
            // At density 2.0, 48 px becomes 24 in CSS.
            int bottomDp = Math.round(Math.max(bars.bottom, tappable.bottom) / density);
            int keyboardDp = Math.round(
                windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom / density
            );
            String js = "document.documentElement.style.setProperty('--sbi-top','" + topDp + "px');"
                    + "document.documentElement.style.setProperty('--sbi-bottom','" + bottomDp + "px');"
                    + "document.documentElement.style.setProperty('--keyboard-height','" + keyboardDp + "px');";
            // Диагностика: выбранные значения и сырые bars.bottom / tappable.bottom.
            Log.i("CalrinoInsets",
                "top=" + topDp + " bottom=" + bottomDp + " ime=" + keyboardDp
                + " (bars.bottom=" + bars.bottom + "px tappable.bottom=" + tappable.bottom + "px)");
            // Stored before posting so a page that loads later still gets the latest values from
            // onPageLoaded.
            insetsJs = js;
            if (bridge != null && bridge.getWebView() != null) {
                // Posted so the script runs on the WebView's queue rather than inside insets
                // dispatch.
                bridge.getWebView().post(() ->
                    bridge.getWebView().evaluateJavascript(js, null)
                );
            }
            // Insets are passed on unconsumed so the content view and WebView still receive them.
            return windowInsets;
        });
        // Re-apply insets JS on every page load; if none computed yet, request insets.
        if (bridge != null) {
            bridge.addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    String js = insetsJs;
                    if (js != null) {
                        webView.evaluateJavascript(js, null);
                    } else {
                        // No insets have been computed yet, so request a pass. The listener then
                        // stores and posts the JS.
                        ViewCompat.requestApplyInsets(decor);
                    }
                }
            });
        }

        // IME keyboard visibility fallback for API < R: poll the visible display frame.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            final Handler kbPoll = new Handler(Looper.getMainLooper());
            // Starts at -1 so the first poll always writes the variable, even when it is 0. It is
            // an array so the inner class can update it.
            final int[] lastKbDp = { -1 };
            Runnable kbRunnable = new Runnable() {
                @Override
                public void run() {
                    // The poll ends with this activity, so a destroyed one is neither kept nor polled.
                    if (isDestroyed()) return;
                    Rect r = new Rect();
                    content.getWindowVisibleDisplayFrame(r);
                    int screenH = content.getRootView().getHeight();
                    int kbHeight = screenH - r.bottom;
                    float density = getResources().getDisplayMetrics().density;
                    // 100 dp keeps bar-sized gaps from counting as a keyboard. At density 2.75 the
                    // cut-off is 275 px: an 825 px gap sends 300, and a 132 px gap sends 0.
                    int kbDp = kbHeight > 100 * density ? Math.round(kbHeight / density) : 0;
                    if (kbDp != lastKbDp[0]) {
                        lastKbDp[0] = kbDp;
                        String js = "document.documentElement.style.setProperty('--keyboard-height','" + kbDp + "px');";
                        if (bridge != null && bridge.getWebView() != null) {
                            bridge.getWebView().post(() ->
                                bridge.getWebView().evaluateJavascript(js, null)
                            );
                        }
                    }
                    // Reposts every 120 ms while the activity lives. Only changed values reach the
                    // web app.
                    kbPoll.postDelayed(this, 120);
                }
            };
            kbPoll.post(kbRunnable);
        }

    }

    // TV: UI_MODE_TYPE_TELEVISION, либо leanback-фича, либо отсутствие тачскрина.
    private boolean isTelevision() {
        UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        PackageManager pm = getPackageManager();
        // A device without a touchscreen is also treated as a TV.
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Hardware back: on key up ask the web app to handle it; if it doesn't,
        // move the task to the background. The back event is consumed either way.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && bridge != null && bridge.getWebView() != null) {
            // Canceled presses are ignored so an aborted back gesture does nothing.
            if (e.getAction() == KeyEvent.ACTION_UP && !e.isCanceled()) {
                bridge.getWebView().evaluateJavascript(HARDWARE_BACK_JS, value -> {
                    // The result is the JSON text of the expression. Anything other than "true",
                    // including a thrown error reported as false, counts as unhandled.
                    if (!"true".equals(value)) {
                        // Moves the task to the background without finishing the activity, so the
                        // web state survives.
                        moveTaskToBack(true);
                    }
                });
            }
            // Both DOWN and UP are consumed, so the system back action never runs while a WebView
            // exists.
            return true;
        }
        return super.dispatchKeyEvent(e);
    }
}
