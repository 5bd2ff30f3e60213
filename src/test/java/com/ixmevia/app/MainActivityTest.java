/*
 * Checks MainActivity's start under Robolectric. An old WebView leaves the bridge null and shows
 * an update screen with Update and Close buttons. The user agent's Chrome version is preferred
 * over the package's, and an unreadable version lets the app through. The bridge loads the local
 * page, and the default notification channel is created. Each test sets the device's WebView
 * package before building the activity, because the result is already fixed when setup returns.
 */
package com.ixmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The device's WebView package, which Capacitor reads. */
    @Before
    public void installWebView() {
        // The default for every test is a version the app accepts. Tests that need the update
        // screen install 50.0.1 before they build the activity.
        installWebView("120.0.6099.43");
    }

    /** Plays the device's WebView package, which Capacitor and MainActivity read. */
    static void installWebView(String versionName) {
        // Only the package name and version name are set, and the shadow serves them as the
        // current WebView package.
        PackageInfo webView = new PackageInfo();
        webView.packageName = MainActivity.WEBVIEW_PACKAGE;
        webView.versionName = versionName;
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void oldWebViewShowsTheUpdateScreen() {
        // With version 50 the bridge is withheld. The detail text must contain both "50" and "60",
        // and it is also the assertion message.
        installWebView("50.0.1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(activity.getBridge());
        String detail = ((TextView) activity.findViewById(R.id.webview_too_old_detail)).getText().toString();
        assertTrue(detail, detail.contains("50") && detail.contains("60"));

        activity.findViewById(R.id.webview_too_old_update).performClick();
        // Without activity checking, the first tap's market intent is recorded as started as is.
        assertEquals("market://details?id=com.google.android.webview", shadowOf(activity).getNextStartedActivity().getData().toString());

        activity.findViewById(R.id.webview_too_old_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateFallsBackToTheWebListingThenStays() {
        installWebView("50.0.1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With checking on, starting an intent that nothing resolves fails. The market URI has no
        // resolver here, so the tap falls back to the web listing registered below for a browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        var web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
        var browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        activity.findViewById(R.id.webview_too_old_update).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once the browser is removed, neither intent resolves. The tap starts nothing, and the
        // activity stays open instead of finishing.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(web, "browser");
        activity.findViewById(R.id.webview_too_old_update).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theUserAgentsVersionComesBeforeThePackages() {
        installWebView("50.0.1");
        // Package 50 with a Chrome 120 user agent starts the bridge. The swapped case, package 120
        // with Chrome 55, withholds it, so the user agent decides whenever it names a version.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/120.0.6099.43 Mobile");
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());

        installWebView("120.0.1");
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) Chrome/55.0.1 Mobile");
        assertNull(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
    }

    @Test
    public void anUnreadableVersionLetsTheAppThrough() {
        // Below API 26 there is no WebView package to fall back on, and the user agent names no Chrome.
        int sdk = Build.VERSION.SDK_INT;
        // Robolectric allows SDK_INT to be set by reflection. The finally block puts the real
        // level back, so later tests in the same JVM are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 7.1) Mobile");
        try {
            assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().getBridge());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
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

        // "general" is the channel ID. Its name, description and default importance are set by the
        // app at startup.
        var channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("general");
        assertEquals("General", channel.getName().toString());
        assertEquals("General notifications from Ixmevia", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
    }
}
