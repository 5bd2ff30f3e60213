/*
 * Checks SplashGate.hide as the page calls it. Below API 31, on the first launch of a build, it
 * adds a cover view to the decor and stores a stamp under "drawnFor". The cover fades after the
 * WebView's first committed frame, or after a timeout. From API 31, or once the stamp is stored,
 * no cover is added, and without the SplashScreen plugin the call is rejected. hide builds a
 * PluginCall whose MessageHandler records how the call ended.
 */
package com.ixmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashGateTest {
    /**
     * Read when the test instance is constructed, before any test changes it, so restoreSdk puts
     * back Robolectric's real level.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private MainActivity activity;
    private ViewGroup decor;

    @Before
    public void start() {
        MainActivityTest.installWebView("120.0.0.0");
        // The activity is built at the default level. Tests lower SDK_INT afterwards, so only the
        // hide call sees the lower level.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        decor = (ViewGroup) activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private String hide() throws Exception {
        return hide(activity);
    }

    /** Calls SplashGate.hide as the page does and returns how the call ended. */
    static String hide(MainActivity activity) throws Exception {
        String[] outcome = { "pending" };
        // The override catches the call's result instead of sending it to the page. A null error
        // counts as "resolved"; otherwise the error's text becomes the outcome, which stays
        // "pending" if no response comes.
        var handler = new MessageHandler(activity.getBridge(), activity.getBridge().getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
                outcome[0] = error == null ? "resolved" : error.toString();
            }
        };
        // The plugin's hide method is invoked by name, and idling then runs anything hide posted
        // before the outcome is read.
        activity.getBridge().getPlugin("SplashGate").invoke("hide", new PluginCall(handler, "SplashGate", "1", "hide", new JSObject()));
        shadowOf(Looper.getMainLooper()).idle();
        return outcome[0];
    }

    @Test
    public void firstLaunchBelowApi31CoversUntilTheWebViewsFirstFrame() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        int children = decor.getChildCount();

        assertEquals("resolved", hide());
        assertEquals(children + 1, decor.getChildCount());
        // The cover is the child at the old count, which is the one just appended.
        var cover = decor.getChildAt(children);
        assertNotNull(activity.getSharedPreferences("ixmevia.splashgate", Context.MODE_PRIVATE).getString("drawnFor", null));

        // The WebView draws and its frame is committed: the cover fades over 12 frames, well before the timeout.
        var observer = activity.getBridge().getWebView().getViewTreeObserver();
        observer.dispatchOnDraw();
        // captureFrameCommitCallbacks hands back the frame-commit callbacks registered on the
        // observer. Running them acts as the WebView's first frame being committed, right after
        // the draw dispatch above.
        ReflectionHelpers.<java.util.ArrayList<Runnable>>callInstanceMethod(observer, "captureFrameCommitCallbacks").forEach(Runnable::run);
        // A frame is about 16.7 ms, so 12 frames take about 200 ms. After 100 ms the alpha is
        // below 1, and after 300 ms more the cover is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(cover.getAlpha() < 1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(children, decor.getChildCount());

        // The same build stamp again: plain hide, no cover.
        assertEquals("resolved", hide());
        assertEquals(children, decor.getChildCount());
    }

    @Test
    public void withoutAFrameTheCoverFadesAfterTheTimeout() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        int children = decor.getChildCount();

        hide();
        var cover = decor.getChildAt(children);
        // At 990 ms the same cover is still there at full alpha, so the timeout is longer than
        // that. 400 ms more covers the rest of the timeout plus the fade.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        assertSame(cover, decor.getChildAt(children));
        assertEquals(1f, cover.getAlpha(), 0f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(children, decor.getChildCount());
    }

    @Test
    public void fromApi31TheHideIsForwardedWithoutACover() throws Exception {
        // No SDK change here: the test relies on Robolectric's default level being 31 or above.
        int children = decor.getChildCount();

        assertEquals("resolved", hide());
        assertEquals(children, decor.getChildCount());
    }

    @Test
    public void missingSplashScreenRejectsTheCall() throws Exception {
        // Taking the entry out of the bridge's private plugin map leaves hide no SplashScreen
        // plugin to forward to.
        ReflectionHelpers.<Map<String, ?>>getField(activity.getBridge(), "plugins").remove("SplashScreen");

        assertTrue(hide().contains("SplashScreen plugin missing"));
    }
}
