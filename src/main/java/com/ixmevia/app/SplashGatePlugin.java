/*
 * Wraps the SplashScreen plugin's hide. Below API 31, the first launch after the app (or, on API
 * 26+, the WebView) package changes keeps a copy of the splash over the window until the WebView
 * has drawn and committed a frame. hide posts to the main thread, and hideIfFirstLaunch compares a
 * build stamp with the one kept in SharedPreferences. hideUnderCover then adds the cover and
 * forwards the real hide at once. It fades the cover on the first committed frame or after
 * COVER_MAX_MS, whichever comes first. A shared one-element drawn flag makes the fade start once,
 * and every path hands the call to forward.
 */
package com.ixmevia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SplashGate")
public class SplashGatePlugin extends Plugin {

    /** Longest wait for the first WebView frame before the cover fades anyway. */
    static final long COVER_MAX_MS = 1000L;

    /** One frame at 60 fps, in ms. */
    static final float FRAME_MS = 1000f / 60f;

    private static final String KEY_DRAWN = "drawnFor";

    private static final String PREFS = "ixmevia.splashgate";

    /**
     * All view work and the timeout run on this main-thread handler, which is also where
     * cancelTimeoutAndRun removes the timeout from.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Hides the splash screen. On the first launch of a build (below API 31)
     * a copy of the splash covers the app until the WebView has drawn a frame.
     */
    @PluginMethod
    public void hide(PluginCall call) {
        // Capacitor runs plugin methods off the main thread, and the cover touches views.
        main.post(() -> hideIfFirstLaunch(call));
    }

    private void hideIfFirstLaunch(PluginCall call) {
        String stamp = buildStamp();

        // API 31+, a missing stamp or a build already drawn: plain hide.
        boolean hasSplashExit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

        // A later launch of the same build finds its stamp stored and hides plainly. Any change of
        // stamp, such as a new lastUpdateTime, brings the cover back once.
        if (hasSplashExit || stamp == null || stamp.equals(prefs().getString(KEY_DRAWN, null))) {
            forward(call);

            return;
        }

        // Stored before the cover goes up: the cover is shown once per build.
        prefs().edit().putString(KEY_DRAWN, stamp).apply();

        hideUnderCover(call);
    }

    private void hideUnderCover(PluginCall call) {
        Activity activity = getActivity();

        var webView = bridge.getWebView();

        // Without an activity, a WebView or a ViewGroup decor view, there is nowhere to put the
        // cover, so the hide goes through plainly. The stamp is already stored, so this build does
        // not get the cover later.
        if (activity == null || webView == null || !(activity.getWindow().getDecorView() instanceof ViewGroup)) {
            forward(call);

            return;
        }

        // Uptime at the hide, used only in the log line that reports how long the first frame
        // took.
        final long hideUptime = SystemClock.uptimeMillis();

        var parent = (ViewGroup) activity.getWindow().getDecorView();

        var copy = splashCopy(activity, parent);

        // Added as the last child of the decor view, so it draws above the bridge's content.
        parent.addView(copy, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,

            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // fadeOutDuration is in ms, the fade counts frames.

        Integer fadeOutDuration = call.getInt("fadeOutDuration", 200);

        // Example: the default 200 ms over 16.67 ms per frame rounds to 12 frames. A value of 0 or
        // below is raised to 1 frame.
        int fadeOutFrames = Math.max(1, Math.round((fadeOutDuration != null ? fadeOutDuration : 200) / FRAME_MS));

        // Shared by the frame path and the timeout, so the fade starts only once.
        var drawn = new boolean[] { false };

        Runnable fade = () -> fadeCoverAfterFirstFrame(drawn, hideUptime, parent, copy, fadeOutFrames);

        Runnable coverMax = () -> onCoverTimeout(drawn, fade);

        // If the timeout fires first, it runs the fade. A later frame then removes nothing, and
        // the drawn flag turns its fade into a no-op.
        main.postDelayed(coverMax, COVER_MAX_MS);

        afterWebViewDrawn(webView, () -> cancelTimeoutAndRun(coverMax, fade));

        // The real splash hides at once, and only the cover keeps the splash image up until the
        // fade.
        forward(call);
    }

    /** Runs frame once the WebView has drawn and that frame has been committed. */
    private void afterWebViewDrawn(WebView webView, Runnable frame) {
        var observer = webView.getViewTreeObserver();

        // The array lets the listener refer to itself and mark itself done, so only the WebView's
        // first draw leads on.
        var drawListeners = new ViewTreeObserver.OnDrawListener[1];

        drawListeners[0] = () -> {
            var listener = drawListeners[0];

            if(listener == null) return;

            drawListeners[0] = null;

            // Removed outside the draw pass.
            main.post(() -> {
                // ViewTreeObserver does not allow removing an OnDrawListener from inside its
                // onDraw. isAlive skips an observer that has been replaced since.
                if (observer.isAlive()) observer.removeOnDrawListener(listener);
            });

            // A draw pass alone does not put the frame on screen, so the fade waits for the
            // commit.
            afterFrameCommitted(webView, frame);
        };

        observer.addOnDrawListener(drawListeners[0]);
    }

    private void afterFrameCommitted(WebView webView, Runnable then) {
        final ViewTreeObserver observer = webView.getViewTreeObserver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && observer.isAlive()) {
            // The callback hands then to the main thread. The invalidate asks for another frame,
            // so there is a frame to commit.
            observer.registerFrameCommitCallback(() -> main.post(then));

            webView.postInvalidateOnAnimation();

            return;
        }

        // No frame commit callback: run two frames later.
        Choreographer.getInstance().postFrameCallback(new FrameDispatcher(then, 1));
    }

    /** Fades the cover once; later calls do nothing. */
    private void fadeCoverAfterFirstFrame(boolean[] drawn, long hideUptime, ViewGroup parent, View copy, int fadeOutFrames) {
        // Both the frame path and the timeout call this, and whichever arrives second returns
        // here.
        if (drawn[0]) return;
        drawn[0] = true;

        Logger.info("SplashGate", "first launch of this build: WebView frame on screen " + (SystemClock.uptimeMillis() - hideUptime) + " ms after the hide, cover fades");

        fadeOut(parent, copy, fadeOutFrames);
    }

    /** If no frame arrives in time, the cover fades anyway. */
    private void onCoverTimeout(boolean[] drawn, Runnable fade) {
        // Logged only when no frame came. The runnable's own drawn check decides whether anything
        // fades.
        if (!drawn[0]) Logger.warn("SplashGate", "no WebView frame after " + COVER_MAX_MS + " ms: cover fades anyway");

        fade.run();
    }

    /** Starts the cover fade on the next frame. */
    private void fadeOut(ViewGroup parent, View copy, int fadeOutFrames) {
        // The fade itself is left to CoverFrameTask, which gets the frame count, the cover and its
        // parent.
        Choreographer.getInstance().postFrameCallback(
            new CoverFrameTask(fadeOutFrames, copy, parent)
        );
    }

    private void cancelTimeoutAndRun(Runnable timeout, Runnable fade) {
        // Removing the timeout first keeps it from firing after the fade has started.
        main.removeCallbacks(timeout);
        fade.run();
    }

    /** A copy of the splash: the splash drawable over the app background, inside the system bars. */
    private View splashCopy(Activity activity, ViewGroup parent) {
        FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(activity.getResources().getColor(R.color.ixmevia_bg, activity.getTheme()));
        // The cover and its child are hidden from accessibility services.
        layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        View splash = new View(activity);
        splash.setBackgroundResource(R.drawable.splash);

        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,

            ViewGroup.LayoutParams.MATCH_PARENT
        );

        // With no root insets yet, the splash fills the whole window. Otherwise the margins keep
        // it clear of the status and navigation bars, while the background still fills them.
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(parent);

        if (rootInsets != null) {
            Insets bars = rootInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            params.setMargins(bars.left, bars.top, bars.right, bars.bottom);
        }

        layout.addView(splash, params);

        return layout;
    }

    private void forward(PluginCall call) {
        // Every path of the gate ends here. The call is rejected when SplashScreen is absent or
        // its hide throws.
        PluginHandle splashScreen = bridge.getPlugin("SplashScreen");

        if (splashScreen == null) {
            call.reject("SplashScreen plugin missing");

            return;
        }

        try {
            splashScreen.invoke("hide", call);
        } catch (Exception e) {
            Logger.error("SplashGate", "SplashScreen.hide failed", e);
            call.reject("SplashScreen.hide failed: " + e);
        }
    }

    /** Identifies the installed app build and, on API 26+, the WebView build; null if unreadable. */
    private String buildStamp() {
        try {
            Context context = getContext();

            var app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // The stamp is lastUpdateTime/versionName, extended on API 26+ with the WebView
            // package name, versionName and lastUpdateTime. Updating either the app or the WebView
            // therefore yields a new stamp.
            String stamp = app.lastUpdateTime + "/" + app.versionName;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var pi = WebView.getCurrentWebViewPackage();

                if (pi != null) return stamp + "/" + pi.packageName + "/" + pi.versionName + "/" + pi.lastUpdateTime;
            }

            return stamp;
        } catch (Exception e) {
            // Any failure gives null, which hideIfFirstLaunch treats as a plain hide.
            return null;
        }
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
