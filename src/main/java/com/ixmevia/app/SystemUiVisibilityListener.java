/*
 * Forwards every system UI visibility change to SystemBarsFix.fixSystemUiVisibility. MainActivity
 * attaches it only below API 30.
 */
package com.ixmevia.app;

import android.view.View;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final SystemBarsFix systemBarsFix;

    public SystemUiVisibilityListener(SystemBarsFix systemBarsFix) {
        this.systemBarsFix = systemBarsFix;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        systemBarsFix.fixSystemUiVisibility();
    }
}
