package com.ixmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The device's WebView package, which Capacitor reads. */
    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = MainActivity.WEBVIEW_PACKAGE;
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void startsTheBridgeWithThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getBridge().getWebView());
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void createsTheDefaultNotificationChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        var channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("general");
        assertEquals("General", channel.getName().toString());
        assertEquals("General notifications from Ixmevia", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }
}
