/*
 * Checks how the app handles system UI visibility flags. Below API 30, the decor's visibility
 * listener turns a hidden status bar into sticky immersive mode. From API 30 the flags stay as
 * set, even on focus. The old-WebView update screen leaves them alone on resume and on focus.
 */
package com.ixmevia.app;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemBarsTest {
    /**
     * The full set the listener should write: fullscreen, hidden navigation and sticky immersive,
     * plus the three layout flags that lay content out behind the bars.
     */
    private static final int STICKY = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Read when the test instance is constructed, before any test lowers it, so restoreSdk puts
     * back the real level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void installWebView() {
        MainActivityTest.installWebView("120.0.0.0");
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void belowApi30AHiddenStatusBarTurnsStickyImmersive() {
        // Set before the activity is built, so setup and the listener both see level 29.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        View decor = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();

        // The bars are shown: the flags are left alone.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Setting flags does not reach the listener by itself. Each case sets the flags and then
        // dispatches them, as the system would.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());

        // The status bar is hidden with plain immersive mode: the app's listener makes it sticky.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        decor.dispatchSystemUiVisibilityChanged(decor.getSystemUiVisibility());
        assertEquals(STICKY, decor.getSystemUiVisibility());
    }

    @Test
    public void fromApi30TheFlagsAreLeftAlone() {
        var activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();

        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Gaining focus is a second trigger for the flag handling; at the default level it leaves
        // the plain fullscreen flag as it is.
        activity.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
    }

    @Test
    public void theUpdateScreenIgnoresResumeAndFocus() {
        MainActivityTest.installWebView("50.0.1");
        // Level 29 is where a running app would rewrite a hidden status bar to the sticky set. The
        // unchanged flag shows the update screen skips both resume and focus handling.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        View decor = controller.get().getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        controller.pause().resume();
        controller.get().onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
    }
}
