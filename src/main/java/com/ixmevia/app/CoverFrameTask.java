/*
 * Fades the SplashGate cover over a number of Choreographer frames: each frame lowers its alpha by one step
 * and posts the next frame, and after the last step the cover is removed from its parent.
 */
package com.ixmevia.app;

import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

// Lowers the cover's alpha one step a frame, then removes it.
public final class CoverFrameTask implements Choreographer.FrameCallback {

    private final int fadeOutFrames;
    private final View copy;
    private final ViewGroup parent;
    private final int step;

    public CoverFrameTask(int fadeOutFrames, View copy, ViewGroup parent) {
        this(fadeOutFrames, copy, parent, 1);
    }

    private CoverFrameTask(int fadeOutFrames, View copy, ViewGroup parent, int step) {
        this.fadeOutFrames = fadeOutFrames;
        this.copy = copy;
        this.parent = parent;
        this.step = step;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // With 12 frames, the alpha goes 11/12, 10/12, ... 0, and the cover is removed on the 12th frame.
        copy.setAlpha(1f - (float) step / fadeOutFrames);
        if (step >= fadeOutFrames) {
            parent.removeView(copy);
        } else {
            Choreographer.getInstance().postFrameCallback(new CoverFrameTask(fadeOutFrames, copy, parent, step + 1));
        }
    }
}
