/*
 * Forces a resend of the shared SystemBarsFix values on page commit and on load, because a new
 * document starts without the custom properties set on the previous one.
 */
package com.ixmevia.app;

import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import com.getcapacitor.WebViewListener;

// Sends the safe-area variables again when a page becomes visible or has loaded.
public final class SafeAreaWebViewListener extends WebViewListener {

    private final SystemBarsFix systemBarsFix;

    public SafeAreaWebViewListener(SystemBarsFix systemBarsFix) {
        this.systemBarsFix = systemBarsFix;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        systemBarsFix.pushSafeAreaInsets(true);
        ViewCompat.requestApplyInsets(view);
    }

    @Override
    public void onPageLoaded(WebView view) {
        systemBarsFix.pushSafeAreaInsets(true);
    }

}
