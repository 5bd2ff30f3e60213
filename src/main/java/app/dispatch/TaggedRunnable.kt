/*
 * Runs many unrelated deferred tasks through one Runnable type. The integer kind picks a branch in
 * run, and target is cast to the type that branch expects and acted on. The branches invoke
 * callable handles, show the soft keyboard, dispatch process lifecycle pause and stop events, and
 * build emoji font metadata. Others start simulated or Amazon billing connections, or relaunch an
 * activity through reflective helpers on older platform levels. Instances share no state; each
 * branch reads and writes only fields of its own target, taking that target's lock where the
 * branch shows one.
 */
package app.dispatch

import actions.PendingAction
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.credentials.playservices.controllers.CreateRestoreCredential.a_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import billing.AmazonBilling
import com.amazon.device.iap.PurchasingService
import com.google.android.gms.internal.auth.x0_2
import core.EmojiMetadata
import core.PendingRequest
import credentials.SerialExecutor
import emoji.FontRequestLoader
import host.RunnableHolder
import host.ScheduledCallback
import jobs.ScheduledJob
import logging.LogLevel
import parsing.JsonConverter
import purchases.AppLogger
import purchases.LogConfig
import recreation.ActivityRelauncher
import recreation.RecreationCallbacks
import runtime.JobHandle
import runtime.PairRunnable
import signin.TaskExecutor
import store.SimulatedStoreBilling
import support.LogFormatter
import support.TypefaceHelper
import tasks.TaskHandle
import ui.PendingUpdate
import util.BufferUtils
import work.TaskRunner

/**
 * Any kind with no matching branch, including values below 0 or above 15, reaches the else branch,
 * which casts target to PendingUpdate. A target of the wrong type for its kind fails with
 * ClassCastException when run.
 */
class TaggedRunnable(@JvmField val target: Any?, @JvmField val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> (target as PendingAction)()
            1 -> {
                val view = target as View
                val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The flags argument 0 requests the keyboard with no extra show flags.
                imm.showSoftInput(view, 0)
            }
            2 -> {
                val owner = target as ProcessLifecycleOwner
                val lifecycleRegistry = owner.f

                // ON_PAUSE is dispatched only when b is zero, and c is set first so the stop check
                // below can see it in the same run.
                if (owner.b == 0) {
                    owner.c = true
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP also needs a to be zero and c to be set, either just now or by an
                // earlier run; d is set only after the event is handled.
                if (owner.a == 0 && owner.c) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.d = true
                }
            }
            3 -> {
                val holder = target as RunnableHolder
                val runnable = holder.pending
                // The pending runnable is cleared only after it returns, so if run throws, pending
                // stays set.
                if (runnable != null) {
                    runnable.run()
                    holder.pending = null
                }
            }
            4 -> ScheduledCallback.dispatch(target as ScheduledCallback)
            5 -> (target as TaskHandle)()
            6 -> (target as ScheduledJob).execute()
            7 -> {
                val loader = target as FontRequestLoader
                // Returns early, before any font work, when no callback is registered.
                synchronized(loader.lock) {
                    if (loader.callback == null) return
                }

                var throwable: Throwable? = null
                try {
                    val fontRequestResult = loader.retrieveFontInfo()
                    val resultCode = fontRequestResult.resultCode
                    // For result code 2 the branch only waits for the lock, then reaches the throw
                    // below because 2 is not 0, so the callback receives a RuntimeException with
                    // the message fetchFonts result is not OK. (2).
                    if (resultCode == 2) {
                        // Only waits until the lock is free
                        synchronized(loader.lock) {}
                    }
                    if (resultCode == 0) {
                        // Each beginSection is paired with an endSection in a finally block, so
                        // trace sections stay balanced even when typeface creation, file mapping
                        // or metadata parsing throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val emojiMetadata = try {
                            val context = loader.context
                            val fonts = arrayOf(fontRequestResult)
                            Trace.beginSection(x0_2.y("TypefaceCompat.createFromFontInfo"))
                            val typeface = try {
                                TypefaceHelper.impl.createFromFontInfo(context, fonts, 0)
                            } finally {
                                Trace.endSection()
                            }
                            val buffer = BufferUtils.mapFile(loader.context, fontRequestResult.uri)
                            // A missing buffer or typeface becomes an exception, which the catch
                            // below routes to the failure callback.
                            if (buffer == null || typeface == null) {
                                throw RuntimeException("Unable to open file.")
                            }
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            try {
                                EmojiMetadata(typeface, JsonConverter.read(buffer))
                            } finally {
                                Trace.endSection()
                            }
                        } finally {
                            Trace.endSection()
                        }

                        // The callback is read again under the lock, so a callback set to null
                        // after the first check is not called.
                        synchronized(loader.lock) {
                            val callback = loader.callback
                            if (callback != null) {
                                callback.u(emojiMetadata)
                            }
                        }
                        // cleanUp runs on both the success and failure paths; the return keeps the
                        // success path from also reaching the failure callback.
                        loader.cleanUp()
                        return
                    } else {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                } catch (t: Throwable) {
                    // Every throwable, including the ones thrown on purpose above, is captured
                    // here and handed to r.
                    throwable = t
                }

                synchronized(loader.lock) {
                    val callback = loader.callback
                    if (callback != null) {
                        callback.r(throwable)
                    }
                }
                loader.cleanUp()
            }
            // A null target is skipped; otherwise the handle is completed with a null value.
            8 -> (target as JobHandle?)?.complete(null)
            9 -> {
                val request = target as PendingRequest
                // The executor is cast to TaskExecutor and then to SerialExecutor, so any other
                // executor type throws ClassCastException.
                val executor = request.executor as TaskExecutor
                val callback = a_2(request, 21)
                (executor as SerialExecutor).execute(callback)
            }
            10 -> {
                val controller = target as SimulatedStoreBilling
                val logger = AppLogger.logger
                // The debug line is logged only when the configured level is DEBUG or a level
                // ordered before it.
                if (LogConfig.level.compareTo(LogLevel.DEBUG) <= 0) {
                    LogFormatter.log(LogLevel.DEBUG, StringBuilder("[Purchases] - "), logger, "SimulatedStoreBillingAbstract: Starting connection")
                }
                // Only the listener read happens under the controller's monitor; refresh is called
                // after the lock is released.
                val listener = synchronized(controller) {
                    controller.listener
                }
                if (listener != null) {
                    listener.refresh()
                }
            }
            11 -> {
                val activity = target as Activity
                // A finishing activity is left alone.
                if (!activity.isFinishing) {
                    val handler = ActivityRelauncher.mainHandler
                    val requestRelaunch = ActivityRelauncher.requestRelaunchMethod
                    val sdk = Build.VERSION.SDK_INT

                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // On levels 26 and 27 the reflective path needs requestRelaunch, and on
                        // every level below 28 it also needs one of the two performStop methods;
                        // otherwise the activity is recreated directly.
                        if (((sdk != 26 && sdk != 27) || requestRelaunch != null) &&
                            (ActivityRelauncher.performStopMethod != null || ActivityRelauncher.performStopFallbackMethod != null)
                        ) {
                            try {
                                val token = ActivityRelauncher.tokenField.get(activity)
                                // A null token or a null activity thread skips the reflective path
                                // and falls through to the plain recreate.
                                if (token != null) {
                                    val activityThread = ActivityRelauncher.mainThreadField.get(activity)
                                    if (activityThread != null) {
                                        val application = activity.application
                                        val callbacks = RecreationCallbacks(activity)
                                        application.registerActivityLifecycleCallbacks(callbacks)

                                        // The first PairRunnable is posted before the relaunch and
                                        // the second in finally, so both reach the main handler
                                        // even when the relaunch call throws.
                                        handler.post(PairRunnable(21, callbacks, token))

                                        try {
                                            if (sdk == 26 || sdk == 27) {
                                                requestRelaunch.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            handler.post(PairRunnable(22, application, callbacks))
                                        }
                                        // Returning here keeps the plain recreate below from
                                        // running a second time after the reflective path
                                        // completes.
                                        return
                                    }
                                }
                            } catch (t: Throwable) {
                                // Any failure falls back to a plain recreate below
                            }
                        }
                        activity.recreate()
                    }
                }
            }
            12 -> (target as TaskRunner)()
            13 -> {
                val runnable = target as Runnable?
                if (runnable != null) {
                    // The priority is set on the current thread before the runnable runs and is
                    // not restored afterwards.
                    Process.setThreadPriority(5)
                    runnable.run()
                }
            }
            // Kinds 12 and 14 both invoke the TaskRunner target, so they behave the same.
            14 -> (target as TaskRunner)()
            15 -> {
                val controller = target as AmazonBilling
                // Nothing happens unless the controller reports that it is connectable.
                if (controller.isConnectable()) {
                    PurchasingService.registerListener(controller.context, controller)
                    // The flag is set before pending requests are flushed, so registration is
                    // already recorded when the flush runs.
                    controller.listenerRegistered = true
                    val listener = synchronized(controller) {
                        controller.listener
                    }
                    if (listener != null) {
                        listener.refresh()
                    }
                    controller.flushPendingRequests()
                }
            }
            else -> {
                (target as PendingUpdate).javaClass
            }
        }
    }
}
