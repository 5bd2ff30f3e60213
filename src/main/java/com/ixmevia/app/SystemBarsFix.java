/*
 * Holds MainActivity's system bar state: the latest system bar insets, and the code that reapplies
 * window and bar flags. pushSafeAreaInsets turns those insets into CSS safe-area variables on the
 * page. MainActivity fills the insets from its inset listener and calls the other methods on load,
 * resume and focus gain. WebViewEventListener and SystemUiVisibilityListener call in on page and
 * visibility events.
 */
package com.ixmevia.app;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;

import java.util.Locale;

public final class SystemBarsFix {
    /** Last system bar insets of the WebView, null until the first ones arrive. */
    public Insets insets = null;

    /** Insets last sent to the page, as "top,right,bottom,left" in CSS pixels. */
    public String lastInsetsCss = null;

    public final MainActivity activity;

    public final Bridge bridge;

    public SystemBarsFix(MainActivity activity, Bridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    /** Applies the window insets controller state for the running API level. */
    public final void applyWindowInsets() {
        Window window = activity.getWindow();

        View decorView = window.getDecorView();

        // WindowInsetsControllerCompat picks the object that applies the state for the API level:
        // 35 and up, 30 to 34, 26 to 29, or below 26. Hidden bars come back for a moment on a swipe.
        new WindowInsetsControllerCompat(window, decorView)
            .setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** Below API 30: while the status bar is hidden, keeps the bars in sticky immersive mode. */
    public final void fixSystemUiVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return;

        var decorView = activity.getWindow().getDecorView();
        var flags = decorView.getSystemUiVisibility();

        // Acts only while the status bar is hidden. While it is shown, the flags are left alone.
        if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
            // & binds tighter than |, so IMMERSIVE is cleared from the old flags first, and the
            // sticky, layout and hide-navigation flags are then added.
            var newFlags = flags & ~View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            // Writing only on a change ends the cycle: setSystemUiVisibility fires the visibility
            // listener, which calls this method again and finds the flags equal.
            if (newFlags != flags) decorView.setSystemUiVisibility(newFlags);
        }
    }

    /**
     * Sends the insets to the page as the --safe-area-inset-* and --safe-*
     * CSS variables; unless forced, only when they changed.
     */
    public final void pushSafeAreaInsets(boolean force) {
        final var ins = insets;

        final var webView = bridge.getWebView();

        // Nothing is sent before the first insets arrive or without a WebView, and lastInsetsCss
        // then stays as it was.
        if (ins == null || webView == null) return;

        // Top, right, bottom, left in CSS pixels.

        var density =
            activity.getResources().getDisplayMetrics().density;

        // Example: insets of 63 px top and 126 px bottom at density 2.625 give
        // "24.00,0.00,48.00,0.00". Locale.US keeps a decimal dot, because a comma would split the
        // four script arguments into eight.
        final var currentInsets = String.format(

            Locale.US,

            "%.2f,%.2f,%.2f,%.2f",

               ins.top / density,
                ins.right / density,
                ins.bottom / density,
                ins.left / density
        );

        // The formatted string is also the cache key, so a change below 0.005 CSS px does not
        // count as a change.
        if (!force && currentInsets.equals(lastInsetsCss)) return;

        // Stored before the script runs, so an evaluation that has no effect is not repeated until
        // the insets change or a push is forced.
        lastInsetsCss = currentInsets;

        // Each value goes on the root element's inline style under both --safe-area-inset-<side>
        // and --safe-<side>.
        String script =

        "(function(t,r,b,l){var e=document.documentElement;if(!e)return;" +
        "var s=e.style,v={top:t,right:r,bottom:b,left:l};" +
        "for(var k in v){s.setProperty('--safe-area-inset-'+k,v[k]+'px');s.setProperty('--safe-'+k,v[k]+'px');}" +
        "})(" + currentInsets + ")";

        // evaluateJavascript must run on the main thread, and executeOnMainThread puts it there
        // whatever thread called this.
        bridge.executeOnMainThread(() ->
            webView.evaluateJavascript(script, null)
        );
    }
}
