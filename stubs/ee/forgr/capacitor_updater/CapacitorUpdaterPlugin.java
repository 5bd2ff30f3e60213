/*
 * Stand-in for the CapacitorUpdater plug-in of the npm package @capgo/capacitor-updater, whose Android part
 * needs Play libraries that no reachable registry serves. It holds only the two members that
 * WebViewEventListener calls: buildWebViewRenderProcessGoneMetadata records a lost render process,
 * persistPendingWebViewRenderProcessGone keeps that record as the pending crash report that the next
 * start reads.
 */
package ee.forgr.capacitor_updater;

import android.content.Context;
import android.webkit.RenderProcessGoneDetail;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CapacitorUpdater")
public class CapacitorUpdaterPlugin extends Plugin {
    static final String PREFS = "CapacitorUpdater";

    static final String PENDING_CRASH = "pendingCrashReport";

    /** A record of the lost render process: whether it crashed, its priority at exit and the time. */
    public static JSObject buildWebViewRenderProcessGoneMetadata(CapacitorUpdaterPlugin plugin, RenderProcessGoneDetail detail) {
        JSObject record = new JSObject();
        record.put("didCrash", detail.didCrash());
        record.put("rendererPriorityAtExit", detail.rendererPriorityAtExit());
        record.put("time", System.currentTimeMillis());
        return record;
    }

    /** Keeps the record in the plug-in's preferences as the pending crash report. */
    public static void persistPendingWebViewRenderProcessGone(CapacitorUpdaterPlugin plugin, JSObject record) {
        plugin.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(PENDING_CRASH, record.toString()).apply();
    }
}
