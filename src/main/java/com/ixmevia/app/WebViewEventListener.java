/*
 * A WebView lifecycle listener whose behaviour depends on mode. In mode 0, page commits and page
 * loads re-send the safe-area insets to the page with force. In mode 1, a lost render process is
 * passed to CapacitorUpdaterPlugin. Every other event goes to the WebViewListener default.
 * MainActivity registers it in mode 0.
 */
package com.ixmevia.app;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import com.getcapacitor.WebViewListener;

import ee.forgr.capacitor_updater.CapacitorUpdaterPlugin;

public final class WebViewEventListener extends WebViewListener {
    /** 0: target is a SystemBarsFix; 1: target is a CapacitorUpdaterPlugin. */
    public final int mode;

    public final Object target;

    public WebViewEventListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onPageCommitVisible(WebView webView, String url) {
        switch (mode) {
            // A new document has lost the variables set on the old one, so the push is forced past
            // the lastInsetsCss check. Requesting insets also refreshes the stored values.
            case 0:
                ((SystemBarsFix) this.target).pushSafeAreaInsets(true);

                ViewCompat.requestApplyInsets(webView);
                return;
            default:
                super.onPageCommitVisible(webView, url);
                return;
        }
    }

    @Override
    public void onPageLoaded(WebView webView) {
        switch (mode) {
            // Forced again once the page has loaded, since the script returns without effect when
            // no document element exists yet.
            case 0:
                ((SystemBarsFix) this.target).pushSafeAreaInsets(true);
                return;
            default:
                super.onPageLoaded(webView);
                return;
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        switch (mode) {
            case 1:
                {
                    CapacitorUpdaterPlugin plugin = (CapacitorUpdaterPlugin) this.target;
                    CapacitorUpdaterPlugin.persistPendingWebViewRenderProcessGone(
                        plugin, CapacitorUpdaterPlugin.buildWebViewRenderProcessGoneMetadata(plugin, detail));
                    return false;
                }
            default:
                return super.onRenderProcessGone(webView, detail);
        }
    }
}
