/*
 * Packs five untyped fields and a kind code into one Runnable whose run() dispatches to one of
 * five unrelated jobs by kind. Each branch casts the fields back to the types it expects, so the
 * values a caller supplies must match the chosen kind, or run() throws ClassCastException. The
 * five-argument constructor fixes kind 1, while the general constructor takes the kind explicitly.
 */
package com.getcapacitor

import android.app.AlertDialog
import android.os.Trace
import androidx.lifecycle.b0_2
import androidx.lifecycle.e0_2
import com.google.android.gms.internal.auth.x0_2
import ee.forgr.capacitor_updater.b2_2
import ee.forgr.capacitor_updater.g2
import ee.forgr.capacitor_updater.s1_2
import ee.forgr.capacitor_updater.w1_2
import f5.g0_2
import f5.j0_2
import k6.h0_2
import n1.x_2
import s.h
import app.task.TaskRunner
import w4.u1_2
import java.util.concurrent.atomic.AtomicBoolean

class ActionRunnable : Runnable {
    /**
     * Values 0 to 3 select their own branch in run(); any other value falls into the final branch.
     */
    @JvmField
    val kind: Int

    @JvmField
    val state: Any?

    @JvmField
    val callback: Any?

    @JvmField
    val label: Any?

    @JvmField
    val action: Any?

    @JvmField
    val handler: Any?

    constructor(state: g2, callback: w1_2, message: String, currentUpdateUrl: String, errorObject: AlertDialog) {
        kind = 1
        this.state = state
        this.callback = callback
        this.label = message
        this.action = currentUpdateUrl
        this.handler = errorObject
    }

    /**
     * Parameters arrive as label, action, callback, which is not the first constructor's order, so
     * callers must place each value where its branch reads it.
     */
    constructor(state: Any?, label: Any?, action: Any?, callback: Any?, handler: Any?, kind: Int) {
        this.kind = kind
        this.state = state
        this.label = label
        this.action = action
        this.callback = callback
        this.handler = handler
    }

    override fun run() {
        when (this.kind) {
            0 -> {
                MessageHandler.b(this.state as MessageHandler, this.label as String?, this.action as String?, this.callback as String?, this.handler as String?)
            }

            // Leaves the preview session when action.a is 0 and reloads it for any other value; a
            // false result posts b2_2 with the text to the UI thread.
            1 -> {
                val updater = this.state as g2
                val action = this.callback as w1_2
                val text = this.label as String?
                val errorPrefix = this.action as String?
                val errorObject = this.handler as AlertDialog
                val activity = updater.b
                try {
                    try {
                        val handled = when (action.a) {
                            0 -> action.b.a.leavePreviewSessionFromShakeMenu()
                            else -> action.b.a.reloadPreviewSessionFromShakeMenu()
                        }
                        if (!handled) {
                            activity.runOnUiThread(b2_2(updater, text, 1))
                        }
                    } catch (e: Exception) {
                        // A null prefix is concatenated as the text "null", since Kotlin string
                        // concatenation accepts nullable operands.
                        updater.f.b(errorPrefix + e.message)
                        activity.runOnUiThread(s1_2(updater, errorPrefix, e, 11))
                    }
                } finally {
                    // Sitting in finally, this post happens whether the call returned true,
                    // returned false or threw, so the dialog task always runs once.
                    activity.runOnUiThread(TaskRunner(19, updater, errorObject))
                }
            }

            2 -> {
                val label = this.label as String?
                val block = this.action as Function0<*>
                val stateHolder: b0_2 = this.callback as e0_2
                val completer = this.handler as h

                // Reading the flag once keeps beginSection and endSection paired even if tracing
                // is toggled mid-run.
                val tracing = x0_2.q()
                try {
                    if (tracing) {
                        Trace.beginSection(x0_2.y(label))
                    }
                    try {
                        block.invoke()
                        val success = n1.k_2.c
                        // Success sends the same value to the state holder and the completer; on
                        // failure the holder gets the throwable wrapped in x_2 while the completer
                        // gets it unwrapped.
                        stateHolder.h(success)
                        completer.a(success)
                    } catch (th: Throwable) {
                        stateHolder.h(x_2(th))
                        completer.b(th)
                    }
                } finally {
                    if (tracing) {
                        Trace.endSection()
                    }
                }
            }

            3 -> {
                val products = this.state as List<*>
                val requestedTypes = this.label as LinkedHashSet<*>
                val source = this.action as w1.i_2
                val onComplete = this.callback as n5.a_2
                val onError = this.handler as d5.c_2

                // LinkedHashMap keeps keys in first-seen order; products keyed A, A, B against
                // requested {A, B, C} give groups A and B and missing {C}.
                val groupedByType = LinkedHashMap(products.groupBy { (it as h0_2).b().a() })
                val missingTypes = requestedTypes.subtract(groupedByType.keys)

                // Only the missing types are requested further, with the grouped map passed along;
                // when none are missing, onComplete runs at once on this thread.
                if (missingTypes.isNotEmpty()) {
                    (source.a as f5.m_2).q(u1_2.INAPP, missingTypes, a6.b_2(source, groupedByType, onComplete, 7), n5.b_2(onError, 0))
                } else {
                    onComplete.invoke(groupedByType)
                }
            }

            else -> {
                val consumed = this.state as AtomicBoolean
                val result = this.label as b2.k_2
                val resultCallback = this.action as androidx.credentials.playservices.controllers.CreateRestoreCredential.a_2
                val client = this.callback as b2.c_2
                val features = this.handler as ArrayList<*>
                var allSupported = true
                // The result was already delivered once
                if (consumed.getAndSet(true)) {
                    val intent = g0_2.GOOGLE_ERROR
                    j0_2.a.j(d6.m_2(intent, result, 7).invoke() as String?, null)
                } else {
                    try {
                        // A nonzero result code reports false; otherwise features are checked in
                        // order and the loop stops at the first one whose check returns nonzero,
                        // so [ok, fail, ok] reports false after two checks.
                        if (result.a != 0) {
                            resultCallback.j(false)
                            client.c()
                        } else {
                            if (!features.isEmpty()) {
                                for (feature in features) {
                                    if (client.d((feature as k6.a_2).a()).a != 0) {
                                        allSupported = false
                                        break
                                    }
                                }
                            }
                            // client.c() is called before the callback on both non-error paths.
                            client.c()
                            resultCallback.j(allSupported)
                        }
                    } catch (e: IllegalArgumentException) {
                        // Only IllegalArgumentException is caught here; it is logged and reported
                        // as false, while other exceptions propagate out of run().
                        val intent = g0_2.GOOGLE_ERROR
                        j0_2.a.j(h5.h(intent, e, 2).invoke() as String?, null)
                        resultCallback.j(false)
                    }
                }
            }
        }
    }
}
