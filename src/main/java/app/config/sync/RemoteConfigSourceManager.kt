/*
 * Keeps two pools of config sources, one for API calls and one for blobs, and hands out the
 * current source of each together with a token. acquireSource, releaseSource and requiresRefresh
 * each run under lock. Each first rechecks the sources dimension and rebuilds both pools if its
 * raw value changed. Each then rewinds the API pool once two hours have passed since it first
 * advanced. Callers acquire a handle, release it to move the pool past that source, and call
 * requiresRefresh to rewind a pool that has run out.
 */
package app.config.sync

import app.config.selection.WeightedSourceSelector
import app.config.sources.prepareSources
import app.config.sources.resolveSources
import app.purchases.callbacks.CacheStore
import com.capacitorjs.plugins.keyboard.a_2
import com.google.android.gms.common.api.internal.w0_2
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class RemoteConfigSourceManager(configuration: a_2) {

    // Coordination state.
    private val lock = Any()

    // Immutable resources.
    private val configuration: a_2 = configuration

    /**
     * One generator is shared by both pools, including the ones rebuilt in applySource.
     */
    private val random: Random = Random.Default
    private val cache = CacheStore()

    // Synchronization by lock.
    private var apiHolder =
        w0_2(
            RemoteConfigSourcePurpose.API,
            prepareSources(resolveSources(null, RemoteConfigSourcePurpose.API)),
            random,
            0
        )
    private var blobHolder =
        w0_2(
            RemoteConfigSourcePurpose.BLOB,
            prepareSources(resolveSources(null, RemoteConfigSourcePurpose.BLOB)),
            random,
            0
        )

    /**
     * The field is read at call time, so callers get the pool installed by the latest applySource.
     */
    private fun holder(purpose: RemoteConfigSourcePurpose): w0_2 =
        when (purpose) {
            RemoteConfigSourcePurpose.API -> apiHolder
            RemoteConfigSourcePurpose.BLOB -> blobHolder
        }

    /// Checks whether the sources dimension has changed since the last apply and
    /// applies it if it has.
    /// Returns true if the sources were replaced, false if they were already current.
    fun refreshSourceIfChanged(): Boolean {
        // A missing config and a config with a null value both compare equal to the initial null,
        // so neither triggers a rebuild.
        val config = configuration.a(DimensionType.Sources)
        if (config?.value == lastSourceValue) {
            return false
        }
        applySource(config)
        return true
    }

    /// Returns the current source for `purpose` together with the pool's token,
    /// or null when the pool has no source left.
    fun acquireSource(purpose: RemoteConfigSourcePurpose): RemoteConfigSourceHandle? =
        synchronized(lock) {
            refreshSourceIfChanged()
            resetStaleApiCache()
            val entry = holder(purpose)
            // A null current means the selector has no source left, so no handle is returned.
            val source = (entry.d as WeightedSourceSelector).current as RemoteConfigSource?
            source?.let { RemoteConfigSourceHandle(entry.c as RemoteConfigSourcePurpose, it, entry.b) }
        }

    /// Moves the pool past the handle's source if the handle's token still matches.
    fun releaseSource(handle: RemoteConfigSourceHandle) =
        synchronized(lock) {
            // If the sources just changed, the new pools already start fresh, so the release is
            // ignored.
            if (!refreshSourceIfChanged()) {
                resetStaleApiCache()
                val entry = holder(handle.purpose)
                // A different token means the pool was advanced, rewound or rebuilt after this
                // handle was taken; acting on it would skip a second source.
                if (handle.token == entry.b) {
                    val selector = entry.d as WeightedSourceSelector
                    selector.current = selector.nextOrNull()
                    // Bumping b turns a release from any other handle holding the old token into a
                    // no-op. Only the first advance of the API pool since its last rewind stamps
                    // lastRefreshTime, which starts the two-hour clock.
                    entry.b++
                    if (handle.purpose == RemoteConfigSourcePurpose.API && lastRefreshTime == null) {
                        lastRefreshTime = cache.now.time
                    }
                }
            }
        }

    // MARK: - Request refresh

    /// Returns true if the sources for `purpose` were exhausted (they then start over
    /// from the first one) or if the source configuration changed.
    /// Returns false while a source remains.
    fun requiresRefresh(purpose: RemoteConfigSourcePurpose): Boolean =
        synchronized(lock) {
            if (!refreshSourceIfChanged()) {
                resetStaleApiCache()
                val entry = holder(purpose)
                val selector = entry.d as WeightedSourceSelector
                if (selector.current == null) {
                    // To rewind, a fresh iterator over sources is created and its first element
                    // becomes current.
                    selector.cursor = selector.sources.iterator()
                    selector.current = selector.nextOrNull()
                    // The bump invalidates old handles, and for the API pool the clock is cleared
                    // because it is on its first pass again.
                    entry.b++
                    if (purpose == RemoteConfigSourcePurpose.API) { lastRefreshTime = null }
                    true
                } else false
            } else true
        }

    // Tracks the raw value of the sources dimension at last apply, so we can
    // detect changes without relying on DimensionConfig equality.
    private var lastSourceValue: String? = null

    // Epoch milliseconds of when the API pool first moved past a source since it
    // last started over. Null while the pool is on its first pass.
    private var lastRefreshTime: Long? = null

    private fun applySource(config: DimensionConfig?) {
        // Same value that refreshSourceIfChanged compares against.
        lastSourceValue = config?.value

        // Example: API token 3 and blob token 5 give 6 for both new pools. That is above every
        // token handed out before, so no old handle can match.
        val maxGeneration = maxOf(apiHolder.b, blobHolder.b) + 1
        apiHolder =
            w0_2(
                RemoteConfigSourcePurpose.API,
                prepareSources(resolveSources(config, RemoteConfigSourcePurpose.API)),
                random,
                maxGeneration
            )
        blobHolder =
            w0_2(
                RemoteConfigSourcePurpose.BLOB,
                prepareSources(resolveSources(config, RemoteConfigSourcePurpose.BLOB)),
                random,
                maxGeneration
            )
        // The new API pool has not advanced yet.
        lastRefreshTime = null
    }

    private fun resetStaleApiCache() {
        // Nothing to do while the API pool has not moved past a source.
        val last = lastRefreshTime ?: return
        val elapsed = cache.now.time - last
        // Example: stamped at 1,000 ms, with now at 7,201,000 ms, the elapsed time is 7,200,000
        // ms. That is exactly two hours, so the pool rewinds to its first source.
        if (elapsed >= REFRESH_INTERVAL.inWholeMilliseconds) {
            val entry = apiHolder
            val selector = entry.d as WeightedSourceSelector
            selector.cursor = selector.sources.iterator()
            selector.current = selector.nextOrNull()
            entry.b++
            lastRefreshTime = null
        }
    }

    internal companion object {
        /**
         * Two hours, or 7,200,000 ms, compared against the difference of two millisecond times.
         */
        val REFRESH_INTERVAL: Duration = 2.toDuration(DurationUnit.HOURS)
        /**
         * Two entries, both with weight 1, whose priorities differ by one.
         */
        val DEFAULT_SOURCES = listOf(
            RemoteConfigSource(
                url = "https://api.revenuecat.com/",
                priority = 100000,
                weight = 1
            ),
            RemoteConfigSource(
                url = "https://api.rc-backup.com/",
                priority = 100001,
                weight = 1
            ),
        )
    }
}
