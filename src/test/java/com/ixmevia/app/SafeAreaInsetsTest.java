/*
 * Checks that window insets reach the page as safe-area CSS variables through evaluated scripts.
 * One script goes out per change, and nothing goes out when the same insets arrive again. Resume
 * forces a send even though nothing changed.
 */
package com.ixmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SafeAreaInsetsTest {
    @Test
    public void insetsReachThePageOncePerChangeAndAgainOnResume() {
        MainActivityTest.installWebView("120.0.0.0");
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        var webView = controller.get().getBridge().getWebView();
        shadowOf(Looper.getMainLooper()).idle();
        var insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126)).build();
        // The page gets values in dp, that is pixels divided by density, with two decimals. Top
        // comes first, bottom third and the zero sides between. With density 1, 63 and 126 px give
        // "(63.00,0.00,126.00,0.00)". Locale.US keeps the decimal point a dot.
        float density = controller.get().getResources().getDisplayMetrics().density;
        String values = String.format(java.util.Locale.US, "(%.2f,0.00,%.2f,0.00)", 63 / density, 126 / density);

        ViewCompat.dispatchApplyWindowInsets(webView, insets);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.endsWith(values) && script.contains("--safe-area-inset-") && script.contains("'--safe-'"));

        // The marker becomes the last evaluated script. If the repeated, identical insets sent
        // anything, it would no longer be "marker".
        webView.evaluateJavascript("marker", null);
        ViewCompat.dispatchApplyWindowInsets(webView, insets);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("marker", shadowOf(webView).getLastEvaluatedJavascript());

        // Forced on resume: the variables go out again although nothing changed.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("--safe-area-inset-"));
    }
}
