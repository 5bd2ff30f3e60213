/*
 * Chains Choreographer frame callbacks: while remaining is above zero, each frame posts a new task
 * with one less, and at zero the Runnable runs.
 */
package com.ixmevia.app;

import android.view.Choreographer;

// Runs the task after waiting through the given number of further frames.
public final class FrameTask implements Choreographer.FrameCallback {

    private final Runnable onFrame;
    private final int remaining;

    public FrameTask(Runnable onFrame, int remaining) {
        this.onFrame = onFrame;
        this.remaining = remaining;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // With remaining 1, the Runnable runs in the second frame callback.
        if (remaining <= 0) {
            onFrame.run();
        } else {
            Choreographer.getInstance().postFrameCallback(new FrameTask(onFrame, remaining - 1));
        }
    }
}
