/*
 * Forwards every system UI visibility change to SystemBarsFix.fixSystemUiVisibility. MainActivity
 * attaches it only below API 30.
 */
package com.ixmevia.app;

import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final SystemBarsFix syncFlags;

    public SystemUiVisibilityListener(SystemBarsFix fn) {
        this.syncFlags = fn;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        ((SystemBarsFix) syncFlags).fixSystemUiVisibility();
    }
}
