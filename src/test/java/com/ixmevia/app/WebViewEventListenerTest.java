/*
 * Checks that a lost WebView render process becomes a pending crash report. WebViewEventListener's
 * onRenderProcessGone, given a plugin bound to a real bridge, leaves a JSON record under
 * "pendingCrashReport" in the "CapacitorUpdater" preferences.
 */
package com.ixmevia.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.RenderProcessGoneDetail;

import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewEventListenerTest {
    @Test
    public void lostRenderProcessLeavesAPendingCrashReport() {
        MainActivityTest.installWebView("120.0.0.0");
        var bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // The plugin gets the bridge, so its context, and with it the preferences it writes, are
        // the app's own.
        var plugin = new CapacitorUpdaterPlugin();
        plugin.setBridge(bridge);

        // A detail with fixed answers, didCrash true and priority 2, so both fields can be found
        // in the stored JSON.
        new WebViewEventListener(plugin, 1).onRenderProcessGone(bridge.getWebView(), new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 2;
            }
        });

        // Reads the file and key the plugin writes. The empty default makes a missing report fail
        // the contains check, with the report as the message.
        String report = bridge.getContext().getSharedPreferences("CapacitorUpdater", Context.MODE_PRIVATE)
            .getString("pendingCrashReport", "");
        assertTrue(report, report.contains("\"didCrash\":true") && report.contains("\"rendererPriorityAtExit\":2"));
    }
}
