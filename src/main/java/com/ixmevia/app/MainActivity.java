/*
 * Starts the Capacitor bridge only when the WebView's major version, read from the default user
 * agent or else the WebView package, is at least the configured minimum. Otherwise it shows an
 * update screen, and load() ends without a bridge. On a normal start, load() builds one
 * SystemBarsFix and feeds it the WebView's system bar insets through an inset listener and a
 * WebViewEventListener. Bar state is then reapplied on resume and whenever the window gains focus.
 * Because systemBarsFix stays null on the update screen, the lifecycle callbacks check it before
 * use.
 */
package com.ixmevia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.Logger;

import java.util.regex.Pattern;

/**
 * Capacitor activity that refuses to start on a WebView older than the
 * configured minimum, creates the default notification channel and keeps the
 * system bars and the page's safe-area insets in sync through SystemBarsFix.
 */
public class MainActivity extends BridgeActivity {
    /**
     * Set in load() after super.load(). It is null before that, and for the whole life of the
     * update screen.
     */
    private SystemBarsFix systemBarsFix;

    /** Creates the default notification channel (API 26+). */
     private void createNotificationChannel() {
        // Any RuntimeException from the system service is logged and swallowed, so onCreate goes
        // on without the channel.
        try {
            // Notification channels exist only from API 26, so below it there is nothing to
            // create.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

            var manager =
                getSystemService(NotificationManager.class);

            if (manager == null) return;

            var channel = new NotificationChannel(
                getString(R.string.default_notification_channel_id),

                getString(R.string.notification_channel_general_name),

                NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription(
                getString(R.string.notification_channel_general_description)
            );
            manager.createNotificationChannel(channel);
        } catch (RuntimeException error) {
            Logger.warn("Could not create the notification channel: " + error);
        }
     }

    /**
     * Package that the update button opens in the store.
     */
    static final String WEBVIEW_PACKAGE = "com.google.android.webview";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge through load(), so this plugin
        // is part of that bridge.
        registerPlugin(SplashGatePlugin.class);
        super.onCreate(savedInstanceState);

        createNotificationChannel();
    }

    @Override
    public void load() {
        // Example: with a floor of 100 and a user agent naming Chrome/96, load stops here with the
        // update screen. A version of 0, or one of 100 and up, goes on to super.load().
        int minWebViewVersion = CapConfig.loadDefault(this).getMinWebViewVersion();

        int webViewVersion = webViewMajorVersion();

        // Zero means the version could not be read: keep going.

        if (webViewVersion > 0 && webViewVersion < minWebViewVersion) {
            Logger.error("WebView " + webViewVersion + " is older than " + minWebViewVersion + ": showing the update screen");
            // Returning before super.load() leaves the bridge and systemBarsFix unset, so nothing
            // below runs.
            showWebViewTooOld(webViewVersion, minWebViewVersion);
            return;
        }

        super.load();

        // This one SystemBarsFix is shared by the inset listener, the WebViewEventListener, the
        // visibility listener and the lifecycle callbacks.
        var fix = systemBarsFix = new SystemBarsFix(this, bridge);

        var webView = bridge.getWebView();

        if (webView == null) return;

        // Keeps the latest system bar insets for the page's safe-area variables.
        ViewCompat.setOnApplyWindowInsetsListener(
            webView,

            (v, insets) -> {
                // Only changed insets reach the page here. Returning CONSUMED keeps the insets
                // from being applied further down, so the page gets them only as CSS variables.
                fix.insets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                fix.pushSafeAreaInsets(false);
                return WindowInsetsCompat.CONSUMED;
            }
        );

        // In mode 0, the listener re-sends the insets with force whenever a page becomes visible
        // or finishes loading.
        bridge.addWebViewListener(new WebViewEventListener(fix, 0));

        fix.applyWindowInsets();

        // The visibility listener is attached only below API 30, and fixSystemUiVisibility returns
        // at once from API 30 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)

            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(

                new SystemUiVisibilityListener(fix)
            );

        // Asks for a fresh inset pass, so the listener above runs with the current insets without
        // waiting for a layout change.
        ViewCompat.requestApplyInsets(webView);
    }

    @Override
    public void onResume() {
        super.onResume();

        var fix = systemBarsFix;

        if(fix == null) return;

        fix.applyWindowInsets();

        // Forced, so the variables are sent again even when the insets still equal lastInsetsCss.
        fix.pushSafeAreaInsets(true);

        var webView = fix.bridge.getWebView();

        if (webView == null) return;

        ViewCompat.requestApplyInsets(webView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        var fix = systemBarsFix;

        if (fix == null) return;

        // Losing focus changes nothing. Bar state is reapplied only when the window gets focus
        // back, for example after a dialog closes.
        if (!hasFocus) return;

        fix.applyWindowInsets();

        fix.fixSystemUiVisibility();
    }

    /** The first number after marker in text, or 0 if there is none. */
    private static int firstNumberAfter(String text, String marker) {
        // Example: "Mozilla/5.0 ... Chrome/120.0.6099.43" with marker "Chrome/" gives 120. An
        // empty marker matches at index 0, so the versionName "120.0.6099.43" also gives 120.
        if (text == null) return 0;

        int start = text.indexOf(marker);

        if (start < 0) return 0;

        var digits = Pattern.compile("(\\d+)").matcher(text.substring(start + marker.length()));

        // lookingAt takes digits right after the marker. Otherwise find takes the first digit run
        // later in the text, so "Chrome/ x 7" gives 7.
        return (digits.lookingAt() || digits.find()) ? Integer.parseInt(digits.group(1)) : 0;
    }

    private void handleUpdateClick(View v) {
        
        openWebViewInPlayStore();
    }

    private void handleCloseClick(View v) {
        finish();
    }

    private void openWebViewInPlayStore() {
        // The market: URI opens an installed store app, and NEW_TASK starts it in its own task.
        var store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + WEBVIEW_PACKAGE));
        store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(store);
        } catch (ActivityNotFoundException noStore) {
            // Without a store app, fall back to the web listing.
            var web = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + WEBVIEW_PACKAGE)
            );
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(web);
            } catch (ActivityNotFoundException none) {
                // Nothing can open the link: stay on the update screen.
            }
        }
    }

    /** Shown instead of the app when the WebView is older than the configured minimum. */
    private void showWebViewTooOld(int current, int required) {
        setContentView(R.layout.activity_webview_too_old);

        // Both bars take the app background color, so the update screen shows no differently
        // colored strips.
        var background = getResources().getColor(R.color.ixmevia_bg, getTheme());
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);

        ((TextView) findViewById(R.id.webview_too_old_detail))
            .setText(getString(R.string.webview_too_old_detail, current, required));

        ((Button) findViewById(R.id.webview_too_old_update)).setOnClickListener(this::handleUpdateClick);

        ((Button) findViewById(R.id.webview_too_old_close)).setOnClickListener(this::handleCloseClick);
    }

    /** The WebView's major version from the user agent, else from the WebView package (API 26+); 0 if unknown. */
    private int webViewMajorVersion() {
        // A digit run too long for an int makes parseInt throw. Like any other failure here, it is
        // logged and the package version is tried next.
        try {
            int fromUserAgent =
                firstNumberAfter(WebSettings.getDefaultUserAgent(this), "Chrome/");

            // A user agent without a number after Chrome/ gives 0 and also falls through to the
            // package.
            if (fromUserAgent > 0) return fromUserAgent;
        } catch (Exception e) {
            Logger.warn("Could not read the WebView user agent: " + e);
        }

        // getCurrentWebViewPackage exists only from API 26. Older devices that fail the user agent
        // step report 0, and load() lets them through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                var pi = WebView.getCurrentWebViewPackage();
                // A null package passes null text, which firstNumberAfter turns into 0.
                return firstNumberAfter(pi != null ? pi.versionName : null, "");
            } catch (Exception e) {
                Logger.warn("Could not read the WebView package: " + e);
            }
        }

        return 0;
    }
}
