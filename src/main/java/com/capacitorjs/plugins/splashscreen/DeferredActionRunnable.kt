/*
 * Packs one deferred action into a Runnable: the constructor stores up to three untyped arguments
 * plus an integer kind, and run() switches on kind, casts the arguments back to the types that
 * branch expects and performs the action. Kinds 0 to 11 each have their own branch, and every
 * other value falls into the last branch, which starts a billing connection. The caller must pair
 * kind with arguments of matching types, otherwise the casts throw ClassCastException when run()
 * executes. Some branches share an AtomicBoolean with other code, so that only one party completes
 * a result or reports an outcome.
 */
package com.capacitorjs.plugins.splashscreen

import android.content.Context
import android.webkit.ValueCallback
import androidx.core.view.g_2
import androidx.credentials.playservices.controllers.CreateRestoreCredential.a_2
import backendimpl.DefaultBackend
import billing.ConnectionTask
import collect.ListUtils
import collect.MapUtils
import com.capacitorjs.plugins.statusbar.StatusBarPlugin
import com.getcapacitor.PluginCall
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.google.android.gms.internal.auth.r0_2
import com.google.android.gms.internal.auth.x0_2
import com.ixmevia.app.CoverFadeTask
import com.ixmevia.app.SplashGatePlugin
import common.EntitlementInfo
import common.LogLevel
import app.events.DispatchTask
import emoji.FontLoader
import emoji.LoadCallback
import errors.ErrorMessage
import eventstore.EventStore
import format.TagFormatter
import futures.Completer
import futures.FutureHolder
import ids.EntitlementIdMapper
import kotlin.jvm.internal.j_2
import listeners.UpdateListener
import logging.AppLogger
import logging.BillingErrorCode
import logging.BillingErrorCodeSwitch
import logging.LogConfig
import mapping.RecordMapper
import messages.StatusMessage
import products.PurchaseRecord
import app.task.TaskRunner
import scheduling.EventScheduler
import app.bridge.SdkBridge
import sync.ResultCallback
import sync.SyncSource
import sync.SyncTarget
import tasks.ActionCallback
import transport.EventPayload
import transport.TransportContext
import tuples.ValuePair
import ui.HostActivity
import work.ExecutionListener
import work.WorkProcessor
import work.WorkToken
import work.WorkerWrapper
import workapi.Logger2
import workapi.WorkExtras
import app.purchases.EntitlementMapper
import workspec.ProcessorHolder
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The fields do not change after construction and are exposed as JVM fields; kind alone decides
 * how run() reads first, second and third.
 */
class DeferredActionRunnable(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?, @JvmField val kind: Int) : Runnable {

  /**
   * Builds a kind 6 task; the task is stored cast to j_2, and branch 6 casts it back to
   * ActionCallback before invoking it.
   */
  constructor(cancelled: AtomicBoolean, completer: Completer, task: ActionCallback) : this(cancelled, completer, task as j_2, 6)

  /**
   * Builds a kind 11 task; marker is not stored, and the event goes into third, matching the order
   * in which branch 11 reads its arguments.
   */
  constructor(scheduler: EventScheduler, context: TransportContext, marker: g_2, event: EventPayload) : this(scheduler, context, event, 11)

  override fun run() {
    when (kind) {
      0 -> {
        val plugin = first as SplashScreen
        val activity = second as HostActivity
        SplashScreen.h(plugin, activity, third as SplashScreenSettings)
      }

      1 -> {
        val webview = first as MockCordovaWebViewImpl
        val script = second as String
        val callback = third as ValueCallback<String>
        MockCordovaWebViewImpl.a(webview, script, callback)
      }

      2 -> {
        val plugin = first as SplashGatePlugin
        val fadeTask = third as CoverFadeTask
        SplashGatePlugin.cancelTimeoutThenRun(plugin, second as TaskRunner, fadeTask)
      }

      3 -> {
        val plugin = first as StatusBarPlugin
        val stage = second as Boolean
        val call = third as PluginCall
        StatusBarPlugin.g(plugin, stage, call)
      }

      4 -> {
        val bridge = first as SdkBridge
        val ctx = second as x0_2
        val executor = third as ThreadPoolExecutor
        try {
          // If no font request is available, the RuntimeException thrown below lands in this
          // branch's catch, so the failure is passed to ctx and the executor is shut down instead
          // of the exception escaping run().
          val fontRequest = r0_2.j(bridge.context as Context)
          if (fontRequest == null) {
            throw RuntimeException("EmojiCompat font provider not available on this device.")
          }
          val loader = fontRequest.loader as FontLoader
          // The executor is assigned under the loader's own lock and before load is called on the
          // next lines.
          synchronized(loader.lock) { loader.executor = executor }
          val callback = LoadCallback(ctx, executor)
          fontRequest.loader.load(callback)
        } catch (t: Throwable) {
          ctx.r(t)
          // Shutting down stops the executor from accepting new tasks; tasks already submitted
          // still run, as ThreadPoolExecutor.shutdown specifies.
          executor.shutdown()
        }
      }

      5 -> {
        val claimed = first as AtomicBoolean
        val done = second as Completer
        val task = third as ActionCallback
        // When the flag is already true, the action is skipped and the completer is left as it is;
        // any Throwable from the action, Errors included, is stored on the completer instead of
        // escaping run().
        if (!claimed.get()) {
          try {
            done.set(task.invoke())
          } catch (e: Throwable) {
            done.setException(e)
          }
        }
      }

      6 -> {
        val taken = first as AtomicBoolean
        val outcome = second as Completer
        val job = third as j_2
        // Works like kind 5, except the job arrives typed as j_2 from the secondary constructor
        // and is cast to ActionCallback here.
        if (!taken.get()) {
          try {
            outcome.set((job as ActionCallback).invoke())
          } catch (e: Throwable) {
            outcome.setException(e)
          }
        }
      }

      7 -> {
        val target = first as LinkedHashMap<Any?, Any?>
        val records = second as List<PurchaseRecord>
        val callback = third as ResultCallback
        // Each record becomes a pair of its product id and the list RecordMapper builds from it,
        // kept in record order before the pairs are added to target.
        val input = ArrayList<Any?>(ListUtils.sizeOrDefault(records, 10))
        val recordIterator = records.iterator()
        while (recordIterator.hasNext()) {
          val record = recordIterator.next()
          val productId = record.product().id()
          val purchases = RecordMapper.toList(record)
          input.add(ValuePair(productId, purchases))
        }
        MapUtils.putAll(target, input)
        // The callback receives the same map instance that was passed in, now also holding the new
        // pairs.
        callback.invoke(target)
      }

      8 -> {
        val source = first as SyncSource
        val target = second as SyncTarget
        val expected = third as EntitlementInfo?
        val holder = source.holder
        // Ids with no entry in the holder are skipped, so found holds only existing entitlements,
        // in the order the ids were returned.
        val ids = EntitlementIdMapper.idsOf(holder)
        val found = ArrayList<EntitlementInfo>()
        val idIterator = ids.iterator()
        while (idIterator.hasNext()) {
          val id = idIterator.next() as String
          val entitlement = holder.get(id)
          if (entitlement != null) {
            found.add(entitlement)
          }
        }
        // keep every entitlement except the expected one
        val filtered = ArrayList<EntitlementInfo>()
        val foundIterator = found.iterator()
        while (foundIterator.hasNext()) {
          val item = foundIterator.next()
          // With a null expected, expected?.id is null, so only items whose id is null are
          // dropped. Example: entitlements with ids a, b and c and an expected id of b leave a and
          // c to be posted.
          if (item.id != expected?.id) {
            filtered.add(item)
          }
        }
        val events = target.events
        val dropIterator = filtered.iterator()
        while (dropIterator.hasNext()) {
          val dropped = dropIterator.next()
          events.post(dropped)
        }
        (target.refresh.listener as UpdateListener).onUpdate()
      }

      9 -> {
        val processor = first as WorkProcessor
        val future = second as FutureHolder
        val wrapper = third as WorkerWrapper
        var done = true
        try {
          // If get is interrupted or the work threw, the exception is swallowed and done stays
          // true, so the listeners receive true.
          done = future.future.get() as Boolean
        } catch (e: InterruptedException) {
        } catch (e: ExecutionException) {
        }
        synchronized(processor.lock) {
          val workId = EntitlementMapper.generationalId(wrapper.spec)
          val id = workId.workSpecId
          // The reference comparison removes the entry only if the id still maps to this wrapper,
          // so a newer wrapper registered under the same id is left in place.
          if (processor.getWorker(id) === wrapper) {
            processor.removeWorker(id)
          }
          Logger2.get().debug(WorkProcessor.TAG, WorkProcessor::class.java.simpleName + " " + id + " executed; reschedule = " + done)
          val listeners = processor.listeners
          val size = listeners.size
          var i = 0
          // Listeners are notified while processor.lock is still held, in list order, each with the
          // same id and result.
          while (i < size) {
            val item = listeners[i]
            i++
            (item as ExecutionListener).onExecuted(workId, done)
          }
        }
      }

      10 -> {
        val holder = first as ProcessorHolder
        val token = second as WorkToken
        val extras = third as WorkExtras
        val processor = holder.processor as WorkProcessor
        // The token and extras are passed to startWork unchanged.
        processor.startWork(token, extras)
      }

      11 -> {
        val scheduler = first as EventScheduler
        val context = second as TransportContext
        val backendName = context.backendName
        val event = third as EventPayload
        val logger = EventScheduler.LOGGER
        try {
          // Backends are looked up by the name on the transport context, so an unregistered name
          // only produces a warning and the event is not scheduled.
          val backend = scheduler.backendRegistry.get(backendName)
          if (backend == null) {
            val msg = "Transport backend '" + backendName + "' is not registered"
            logger.warning(msg)
            // the exception is built but never thrown
            IllegalArgumentException(msg)
          } else {
            // The backend decorates the event before it is stored, and the DispatchTask runs
            // inside the store's transaction.
            val decorated = (backend as DefaultBackend).decorate(event)
            (scheduler.guard as EventStore).runInTransaction(DispatchTask(scheduler, context, decorated, 3))
          }
        } catch (e: Exception) {
          // Any Exception from the lookup, the decoration or the transaction ends here as a
          // warning, so run() returns normally and the event is not retried by this call.
          logger.warning("Error scheduling event " + e.message)
        }
      }

      else -> {
        val connection = first as ConnectionTask
        val done = second as AtomicBoolean
        val callback = third as a_2
        // failed records whether start threw IllegalArgumentException; it later selects status 21
        // instead of 20.
        var failed = false
        try {
          try {
            // An IllegalArgumentException from start is logged and absorbed; any other Throwable
            // goes to the outer catch.
            connection.start()
          } catch (e: IllegalArgumentException) {
            failed = true
            val code = BillingErrorCode.GOOGLE_ERROR
            val message = ErrorMessage(code, e, 1)
            // the error code selects the log level through its switch map
            when (BillingErrorCodeSwitch.`$SwitchMap$logging$BillingErrorCode`[code.ordinal]) {
              1, 5, 8, 9 -> {
                val level = LogLevel.DEBUG
                val handler = AppLogger.handler
                // Logs only when the configured level ranks at or below DEBUG; the message text is
                // built by invoke only inside that check.
                if (LogConfig.level.compareTo(level) <= 0) {
                  handler.debug("[Purchases] - " + level.name, message.invoke() as String)
                }
              }
              // Errors are logged without checking the configured level.
              2, 6, 12, 14 -> AppLogger.handler.error(message.invoke() as String, null)
              3, 10, 11, 13 -> {
                val level = LogLevel.WARN
                val handler = AppLogger.handler
                if (LogConfig.level.compareTo(level) <= 0) {
                  handler.warn("[Purchases] - " + level.name, message.invoke() as String)
                }
              }
              4, 7 -> {
                val level = LogLevel.INFO
                val handler = AppLogger.handler
                if (LogConfig.level.compareTo(level) <= 0) {
                  handler.info("[Purchases] - " + level.name, message.invoke() as String)
                }
              }
            }
          }
        } catch (t: Throwable) {
          // getAndSet sets the flag to true and returns the old value, so if another party has
          // already reported, this call only logs; otherwise callback.j gets false. In both cases
          // the throwable is rethrown.
          if (done.getAndSet(true)) {
            val code = BillingErrorCode.GOOGLE_ERROR
            val message = StatusMessage(code, 22)
            when (BillingErrorCodeSwitch.`$SwitchMap$logging$BillingErrorCode`[code.ordinal]) {
              1, 5, 8, 9 -> {
                val level = LogLevel.DEBUG
                val handler = AppLogger.handler
                if (LogConfig.level.compareTo(level) <= 0) {
                  handler.debug(TagFormatter.withLevel(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                }
              }
              2, 6, 12, 14 -> AppLogger.handler.error(message.invoke() as String, null)
              3, 10, 11, 13 -> {
                val level = LogLevel.WARN
                val handler = AppLogger.handler
                if (LogConfig.level.compareTo(level) <= 0) {
                  handler.warn(TagFormatter.withLevel(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                }
              }
              4, 7 -> {
                val level = LogLevel.INFO
                val handler = AppLogger.handler
                if (LogConfig.level.compareTo(level) <= 0) {
                  handler.info(TagFormatter.withLevel(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
                }
              }
            }
          } else {
            callback.j(false)
          }
          throw t
        }
        // report FALSE once; a later report is only logged
        if (done.getAndSet(true)) {
          val code = BillingErrorCode.GOOGLE_ERROR
          // Status 21 when start threw IllegalArgumentException, 20 when it returned normally.
          val message = StatusMessage(code, if (failed) 21 else 20)
          when (BillingErrorCodeSwitch.`$SwitchMap$logging$BillingErrorCode`[code.ordinal]) {
            1, 5, 8, 9 -> {
              val level = LogLevel.DEBUG
              val handler = AppLogger.handler
              if (LogConfig.level.compareTo(level) <= 0) {
                handler.debug(TagFormatter.withLevel(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
              }
            }
            2, 6, 12, 14 -> AppLogger.handler.error(message.invoke() as String, null)
            3, 10, 11, 13 -> {
              val level = LogLevel.WARN
              val handler = AppLogger.handler
              if (LogConfig.level.compareTo(level) <= 0) {
                handler.warn(TagFormatter.withLevel(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
              }
            }
            4, 7 -> {
              val level = LogLevel.INFO
              val handler = AppLogger.handler
              if (LogConfig.level.compareTo(level) <= 0) {
                handler.info(TagFormatter.withLevel(level, StringBuilder("[Purchases] - ")), message.invoke() as String)
              }
            }
          }
        } else {
          callback.j(false)
        }
      }
    }
  }
}
