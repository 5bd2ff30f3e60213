/*
 * The README's start command: runs MainActivity under Robolectric, plays the device's part (the WebView
 * package, window insets, page events, the page's call of SplashGate.hide, a tap) and prints what the
 * app shows and did. Give the device's WebView version with -Dwebview=NN, and with -Dapi=NN the API level
 * that the device reports from the SplashGate.hide on.
 */
package com.ixmevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Runs as a JUnit test under Robolectric so the activity, main looper and shadows exist. Each step
 * prints what it saw instead of asserting.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        String webViewVersion = System.getProperty("webview", "120") + ".0.0.0";
        MainActivityTest.installWebView(webViewVersion);
        System.out.println("device WebView: " + webViewVersion);

        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs whatever those steps posted, before anything is read.
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // Looks the channel up by the ID from the app's own string resource; a null channel prints
        // "none".
        var channel = activity.getSystemService(NotificationManager.class).getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
        System.out.println("notification channel: " + (channel == null ? "none" : channel.getId() + " / " + channel.getName() + " / " + channel.getDescription() + " / importance " + channel.getImportance()));

        // A null bridge is the path MainActivityTest asserts for an old WebView: the update screen
        // is shown, and the run ends after the Update and Close taps.
        if (activity.getBridge() == null) {
            TextView detail = activity.findViewById(R.id.webview_too_old_detail);
            System.out.println("shows the update screen: " + detail.getText());
            activity.findViewById(R.id.webview_too_old_update).performClick();
            var opened = shadowOf(activity).getNextStartedActivity();
            System.out.println("tap on Update opens: " + (opened == null ? "nothing" : opened.getData()));
            activity.findViewById(R.id.webview_too_old_close).performClick();
            System.out.println("tap on Close finishes: " + activity.isFinishing());
            return;
        }

        var webView = activity.getBridge().getWebView();
        System.out.println("shows the bridge WebView at " + shadowOf(webView).getLastLoadedUrl());

        // Pixel insets of 63 top and 126 bottom. The script the page receives only shows up after
        // the looper runs what the inset listener posted.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126)).build());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("insets 63 px top, 126 px bottom; page script: " + shadowOf(webView).getLastEvaluatedJavascript());

        // Page events are played in the order a real load gives them, commit before finish, and
        // both use the same local URL.
        activity.getBridge().getWebViewClient().onPageCommitVisible(webView, "https://localhost/");
        activity.getBridge().getWebViewClient().onPageFinished(webView, "https://localhost/");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("page committed and loaded; safe-area variables sent again: " + shadowOf(webView).getLastEvaluatedJavascript());

        // SDK_INT changes only after startup, so the activity was created at Robolectric's own
        // level and only SplashGate.hide sees the given level.
        if (System.getProperty("api") != null) {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.getInteger("api"));
        }
        System.out.println("device API level at SplashGate.hide: " + Build.VERSION.SDK_INT);
        var decor = (ViewGroup) activity.getWindow().getDecorView();
        // Child count of the decor before the hide. One more afterwards means a cover view was
        // added; equal again after the idle means it was removed.
        int children = decor.getChildCount();
        System.out.println("SplashGate.hide: " + SplashGateTest.hide(activity));
        System.out.println("cover added: " + (decor.getChildCount() > children));
        // Two seconds of looper time outlasts the timeout plus the 12-frame fade that
        // SplashGateTest measures, which is under 1.4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("cover removed: " + (decor.getChildCount() == children));

        webView.performClick();
        System.out.println("tap on the page: delivered to the WebView");
        // A pause and resume; SafeAreaInsetsTest shows that resume sends the safe-area variables
        // again, so the last script should contain them.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after resume, page script: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
