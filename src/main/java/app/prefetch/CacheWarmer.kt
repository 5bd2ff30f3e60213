/*
 * Keeps one version-stamped DimensionCache per instance and refills it in coroutines launched on a
 * background scope. Callers schedule a warm-up for a version, invalidate with a newer version, and
 * read subscriber dimensions through loadSubscriberDimensions. That method serves the cached value
 * while the cache's version is at least the configuration's current version, and fetches
 * otherwise. `kind`, fixed at construction, decides whether checkpoint-rule blobs or subscriber
 * dimensions are warmed.
 */
package app.prefetch

import app.config.sync.Configuration
import app.config.sync.DimensionCache
import app.config.sync.DimensionType
import app.config.sync.SessionSnapshot
import app.config.sync.WarmUpTarget
import app.purchases.EntitlementMapper
import app.support.DimensionSource
import f5.AppLogger
import f5.LogConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import s1.LogFormatter
import u5.CheckpointSource
import u5.DimensionResult
import u5.Resolved
import u5.ResultSentinel
import w4.LogLevel

/**
 * Warms a cache keyed by the configuration's version. With [kind] 0 it caches the checkpoint rules
 * marked for prefetch; with any other [kind] it caches the subscriber dimensions resolved from the
 * session's `default` item.
 */
internal class CacheWarmer(
    private val purchases: Configuration,
    private val kind: Int,
) : WarmUpTarget {
    /**
     * With SupervisorJob, a failing warm-up coroutine doesn't cancel the scope or other warm-ups
     * launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val cache = DimensionCache()

    /**
     * This returns at once; the warm-up runs later on the scope.
     */
    override fun scheduleWarmUp(currentVersion: Int) {
        scope.launch { warmUpCache(currentVersion) }
    }

    override fun invalidate(newVersion: Int) {
        cache.clear(newVersion)
    }

    /**
     * Returns the cached [DimensionResult] when it is still valid for the current version,
     * otherwise fetches it via [CheckpointSource]; [ResultSentinel.NoDefault] when nothing is fetched.
     */
    suspend fun loadSubscriberDimensions(): DimensionResult {
        // The version is read once, so the comparison below uses a single value.
        val version = purchases.version.get()
        val cached =
            synchronized(cache.lock) {
                // For example, with a cache stored at version 5 and a current version of 5 or
                // lower, the cached value is returned; if the configuration is at version 6, the
                // result is null and a fetch follows.
                if (cache.version >= version) cache.value else null
            } as DimensionResult?
        if (cached != null) return cached

        // A fetched result is returned but not written to the cache; only warmUpCache stores
        // values.
        val fetched =
            EntitlementMapper.fetchWith(purchases, CheckpointSource) {
                resolveDefaultDimensions(purchases.snapshot(DimensionType.SubscriberDimensions))
            } as DimensionResult?
        return fetched ?: ResultSentinel.NoDefault
    }

    suspend fun warmUpCache(currentVersion: Int) {
        when (kind) {
            0 -> {
                if (cache.isWarm(currentVersion)) return // Already cached for this version — skip refresh.
                // With no checkpoint-rules snapshot, nothing is stored and the cache keeps its
                // contents.
                val snapshot = purchases.snapshot(DimensionType.CheckpointRules) ?: return
                val prefetchKeys = snapshot.items.filterValues { it.prefetch }.keys
                val fetched =
                    coroutineScope {
                        // All prefetch blobs load concurrently. coroutineScope waits for every one
                        // of them, and a failure in one cancels the rest and is rethrown from
                        // here.
                        prefetchKeys.map { key -> async { key to purchases.remoteConfigBlob(key) } }.awaitAll()
                    }
                // Only items whose blob could be loaded are cached.
                val blobs = fetched.mapNotNull { (key, blob) -> if (blob != null) key to blob else null }.toMap()
                // For example, with four prefetch keys and one null blob, the log reads "3 of 4".
                if (LogConfig.logLevel <= LogLevel.VERBOSE) {
                    AppLogger.logger.log(
                        LogFormatter.format(LogLevel.VERBOSE, StringBuilder("[Purchases] - ")),
                        "Warmed checkpoint rules cache: ${blobs.size} of ${prefetchKeys.size} prefetch checkpoint(s).",
                    )
                }
                // This branch stores without rechecking the configuration's version after the
                // loads.
                cache.store(currentVersion, blobs)
            }
            else -> {
                if (cache.isWarm(currentVersion)) return // Already cached for this version — skip refresh.
                // The login check runs on the configuration's own dispatcher; when logged out,
                // nothing is stored.
                val loggedIn = withContext(purchases.dispatcher) { purchases.isLoggedIn() }
                if (!loggedIn) return

                val snapshot = purchases.snapshot(DimensionType.SubscriberDimensions)
                // Sentinel results are cached too, so a missing or unconfigured default is
                // remembered for this version.
                val result = resolveDefaultDimensions(snapshot)

                // A result is discarded when the version changed meanwhile.
                if (purchases.version.get() != currentVersion) return
                // The log line is written only when store returns true.
                if (cache.store(currentVersion, result)) {
                    if (LogConfig.logLevel <= LogLevel.VERBOSE) {
                        val tag = LogFormatter.format(LogLevel.VERBOSE, StringBuilder("[Purchases] - "))
                        // Because this `when` is used as an expression with no else branch, adding
                        // a new DimensionResult subtype stops compiling here until it is handled.
                        val message =
                            when (result) {
                                is Resolved ->
                                    "Warmed subscriber dimensions cache: ${result.snapshot.dimensions.size} " +
                                        "dimension(s) as of ${result.snapshot.asOf}."
                                ResultSentinel.NotConfigured ->
                                    "Warmed subscriber dimensions cache: the topic is not configured."
                                ResultSentinel.NoDefault ->
                                    "Warmed subscriber dimensions cache: the topic carries no usable " +
                                        "default item."
                            }
                        AppLogger.logger.log(tag, message)
                    }
                }
            }
        }
    }

    /**
     * This launches warmUpCache at once, exactly like scheduleWarmUp.
     */
    fun scheduleDelayedWarmUp(currentVersion: Int) {
        scope.launch { warmUpCache(currentVersion) }
    }

    companion object {
        /**
         * Resolves the [snapshot]'s `default` item, returning [ResultSentinel.NotConfigured] when no
         * snapshot is held or [ResultSentinel.NoDefault] when the `default` item is missing or
         * can't be resolved.
         */
        @JvmStatic
        fun resolveDefaultDimensions(snapshot: SessionSnapshot?): DimensionResult {
            if (snapshot == null) return ResultSentinel.NotConfigured
            val default = snapshot["default"] ?: return ResultSentinel.NoDefault
            // The default item's metadata is what gets resolved; the rest of the item isn't read
            // here.
            val dimensions = DimensionSource.resolve(default.metadata) ?: return ResultSentinel.NoDefault
            return Resolved(dimensions)
        }
    }
}
