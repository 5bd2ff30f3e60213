/*
 * Runs one of several suspend tasks, chosen by an integer kind, with the captured values cast to
 * what that task expects. Several kinds move data off-thread with withContext and then hand the
 * result to a callback, and others forward flows or emit to collectors. The configuration kinds
 * share Configuration.lock and requestCounter, so only the newest request may apply its result,
 * and each one calls finishRequest. Kind 12 shares the tracker's lock and listener set with other
 * registrations.
 */
package app.purchases.callbacks

import a8.e0_2
import app.config.CachedConfig
import app.config.sync.Configuration
import app.config.DimensionRequest
import app.config.sync.DimensionType
import app.config.Dimensions
import app.config.sync.RemoteConfiguration
import app.config.sync.Repository
import app.dimensions.DimensionsLoader
import app.handlers.CloseHandler
import app.logging.AppLogger
import app.observers.ActionCallback
import app.observers.ListCallback
import app.prefetch.CacheWarmer
import app.results.Outcome
import app.tasks.d_2
import app.tasks.e_2
import java.util.Date
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import n1.d0_2
import n1.u_2
import s1.m_2
import t1.a_2
import u1.f_2

/**
 * Suspend block whose work is selected by [kind]; [first] and [second] hold the captured values
 * and [requestId] the request the block belongs to.
 */
class TaskContinuation(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val requestId: Int = 0
) : suspend (Any?) -> Any? {

    /**
     * A kind paired with the wrong payload fails with ClassCastException. Most branches return
     * Unit, but kind 8 returns the fetch result and kind 13 returns a loaded result or
     * Outcome.SKIPPED.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            val helper = first as BlockStoreHelper
            // If the read fails, the user id is never stored. Neither failure reaches the caller,
            // because both are only logged.
            try {
                val data = BlockStoreHelper.readData(helper) as Map<*, *>
                try {
                    BlockStoreHelper.storeUserId(helper, data, second as String)
                } catch (e: Exception) {
                    AppLogger.e("Failed to store user Id in Block store: " + e.message, e)
                }
            } catch (e: Exception) {
                AppLogger.e("Failed to retrieve Block store data. Will not store userId. Error: " + e.message, e)
            }
            Unit
        }
        1 -> {
            (second as d_2).c(value as ProducerScope<Any?>)
            Unit
        }
        2 -> {
            (second as e_2).d.collect(value as FlowCollector<Any?>)
            Unit
        }
        3 -> {
            (second as FlowCollector<Any?>).emit(value)
            Unit
        }
        4 -> {
            // The load runs on the warmer's dispatcher as BackgroundCall kind 1, and the callback
            // then runs back in the calling context. Kinds 5 to 7 differ only in the
            // BackgroundCall kind and the callback type.
            val data = withContext(CacheWarmer.dispatcher.value, BackgroundCall(second, null, 1))
            (first as (Map<*, *>) -> Unit)(data as Map<*, *>)
            Unit
        }
        5 -> {
            val data = withContext(CacheWarmer.dispatcher.value, BackgroundCall(second, null, 2))
            (first as (Map<*, *>) -> Unit)(data as Map<*, *>)
            Unit
        }
        6 -> {
            val data = withContext(CacheWarmer.dispatcher.value, BackgroundCall(second, null, 3))
            (first as ActionCallback).invoke(data as Map<*, *>)
            Unit
        }
        7 -> {
            val data = withContext(CacheWarmer.dispatcher.value, BackgroundCall(second, null, 4))
            (first as ListCallback).invoke(data as List<*>)
            Unit
        }
        8 -> {
            (first as Repository).fetch(second as String)
        }
        9 -> {
            val configuration = first as Configuration
            try {
                val remote = second as RemoteConfiguration
                // Holding the lock makes the counter check and the update one step. With requestId
                // 3 and a counter of 4, the older result is dropped.
                synchronized(configuration.lock) {
                    // Only the latest request may apply its result.
                    if (configuration.requestCounter.get() == requestId) {
                        Configuration.update(configuration, null, remote, null, null)
                    }
                }
            } finally {
                // finishRequest runs even when the cast or update throws or the result is stale,
                // so every started request is closed.
                configuration.finishRequest(requestId)
            }
            Unit
        }
        10 -> {
            val configuration = first as Configuration
            try {
                val refreshDate = second as Date?
                synchronized(configuration.lock) {
                    // Only the latest request may apply its result.
                    if (configuration.requestCounter.get() == requestId) {
                        // lastRefresh is the current time, while refreshDate only restamps the
                        // stored cache.
                        configuration.lastRefresh = Date()
                        configuration.pendingError = null
                        configuration.refreshed = true
                        // With a null refreshDate only the in-memory flags change. Otherwise any
                        // cached config is saved again with refreshDate in milliseconds as its
                        // timestamp.
                        if (refreshDate != null) {
                            val cached = configuration.storage.f()
                            if (cached != null) {
                                configuration.storage.m(CachedConfig.withTimestamp(cached, refreshDate.time))
                            }
                        }
                    }
                }
            } finally {
                configuration.finishRequest(requestId)
            }
            Unit
        }
        11 -> {
            // If the scope is cancelled within the 1000 ms, delay throws CancellationException, so
            // nothing is logged or sent.
            delay(1000L)
            u_2.e().a(
                m_2.a,
                "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost " +
                    "callback, sending `ConstraintsNotMet` after 1000 ms"
            )
            val scope = second as ProducerScope<Any?>
            // trySend never suspends, and its result is ignored, so a closed channel drops the
            // value silently.
            scope.trySend(s1.b_2(7))
            Unit
        }
        12 -> {
            val scope = value as ProducerScope<Any?>
            val controller = second as t1.b_2
            val listener = a_2(controller, scope)
            val tracker = controller.a
            // Under tracker.c, the add, the size check and the initial read stay consistent with
            // other registrations. A duplicate listener, for which add returns false, receives no
            // state.
            synchronized(tracker.c) {
                if (tracker.d.add(listener)) {
                    // The first listener reads the initial state and starts tracking.
                    if (tracker.d.size == 1) {
                        tracker.e = tracker.a()
                        u_2.e().a(f_2.a, tracker.javaClass.simpleName + ": initial state = " + tracker.e)
                        tracker.c()
                    }
                    // Every newly added listener gets the current state at once, not only the
                    // first one.
                    listener.a(tracker.e)
                }
            }
            d0_2.b(scope, CloseHandler(1, controller, listener))
            Unit
        }
        13 -> {
            val configuration = (second as DimensionsLoader).configuration
            val dimensions = withContext(
                configuration.dispatcher,
                DimensionRequest(configuration, DimensionType.SubscriberDimensions, null, 1)
            ) as Dimensions?
            if (dimensions != null) {
                // When no dimensions load, the BackgroundCall kind 5 result decides: false gives
                // SKIPPED, and true reads the dimensions again and passes them to toResult.
                DimensionsLoader.toResult(dimensions)
            } else {
                val allowed = withContext(configuration.dispatcher, BackgroundCall(configuration, null, 5)) as Boolean
                if (!allowed) {
                    Outcome.SKIPPED
                } else {
                    DimensionsLoader.toResult(
                        withContext(
                            configuration.dispatcher,
                            DimensionRequest(configuration, DimensionType.SubscriberDimensions, null, 1)
                        ) as Dimensions?
                    )
                }
            }
        }
        else -> {
            (first as e0_2).k()
            (second as () -> Unit).invoke()
            // first's k() always runs before the second callback.
            Unit
        }
    }
}
