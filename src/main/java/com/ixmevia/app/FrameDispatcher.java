/*
 * A Choreographer frame callback whose action depends on mode. Mode 0 runs a Runnable on this
 * frame, and mode 1 reposts itself as mode 0, so the Runnable runs one frame later. Any other mode
 * posts a delayed task for a Context on the main looper. SplashGatePlugin uses mode 1 to wait two
 * frames when no frame commit callback is available.
 */
package com.ixmevia.app;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.Random;

public final class FrameDispatcher implements Choreographer.FrameCallback {
    /** 0: run the task; 1: run it one frame later; 2: post a delayed task that writes the Context's profile, as ProfileInstallerInitializer's does. */
    public final int mode;

    public final Object target;

    /**
     * Fixes mode 2 and keeps the Context as the target.
     */
    public FrameDispatcher(ProfileInstallerInitializer initializer, Context context) {
        mode = 2;
        target = context;
    }

    public FrameDispatcher(Runnable then, int mode) {
        this.mode = mode;
        target = then;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        switch (mode) {
            case 0:
                ((Runnable) target).run();
                return;
            case 1:
                Choreographer.getInstance().postFrameCallback(new FrameDispatcher((Runnable) target, 0));
                return;
            default:
                {
                    Context context = (Context) target;
                    // Handler.createAsync exists from API 28 and posts asynchronous messages,
                    // which sync barriers do not hold back. Older versions use a plain main
                    // handler.
                    Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? Handler.createAsync(Looper.getMainLooper())
                            : new Handler(Looper.getMainLooper());
                    // nextInt(1000) gives 0 to 999, so the task runs 5000 to 5999 ms after this
                    // frame.
                    int jitter = new Random().nextInt(1000);
                    // Like ProfileInstallerInitializer's delayed task, the profile is written off the main thread.
                    handler.postDelayed(() -> new Thread(() -> ProfileInstaller.writeProfile(context)).start(), jitter + 5000);
                    return;
                }
        }
    }
}
