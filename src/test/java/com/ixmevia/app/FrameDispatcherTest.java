/*
 * Checks the two modes of FrameDispatcher by calling doFrame directly. With mode 1 it runs a plain
 * task one frame later. Built with a context, it runs the profile installer initializer, and the
 * profile is written off the main thread only after about five seconds. The profile case follows
 * progress through ProfileInstaller's log lines.
 */
package com.ixmevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.profileinstaller.ProfileInstallerInitializer;


import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FrameDispatcherTest {
    @Test
    public void modeOneRunsTheTaskOneFrameLater() {
        // A one-element array so the lambda can count runs.
        int[] runs = { 0 };

        new FrameDispatcher(() -> runs[0]++, 1).doFrame(0);
        // doFrame alone does not run the task. 20 ms of looper time, more than one 16.7 ms frame
        // at 60 Hz, does run it.
        assertEquals(0, runs[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(1, runs[0]);
    }

    @Test
    public void modeTwoWritesTheProfileInTheBackground() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        new FrameDispatcher(new ProfileInstallerInitializer(), context).doFrame(0);

        // Nothing may be written at 4999 ms. The 200 ms sleep gives a background thread time to
        // act, so the absence is not just a race.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        Thread.sleep(200);
        assertFalse(ShadowLog.getLogsForTag("ProfileInstaller").toString(), wroteProfile());

        // One more second passes the five-second mark. The write happens on another thread, so the
        // loop polls for up to 50 × 100 ms = 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        for (int i = 0; i < 50 && !wroteProfile(); i++) Thread.sleep(100);
        assertTrue(wroteProfile());
    }

    private static boolean wroteProfile() {
        // ProfileInstaller.writeProfile logs this once it starts on the app's profile.
        return ShadowLog.getLogsForTag("ProfileInstaller").stream().anyMatch(log -> log.msg.startsWith("Installing profile"));
    }
}
