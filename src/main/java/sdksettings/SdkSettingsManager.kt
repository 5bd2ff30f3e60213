/*
 * Fetches the SDK settings dimension from the configuration store, decodes its "diagnostics"
 * metadata and hands the result to a PurchasesCore listener. requestRefresh and requestLoad launch
 * coroutines on an IO scope whose supervisor job keeps one failed launch from cancelling the
 * others. refreshSettings loads and then applies, while requestLoad only loads and records the
 * result in pendingRequests. applySettings keeps a version-stamped cache under a lock, so a
 * slower, older request cannot overwrite a newer one. refreshDiagnosticsSettings skips the pending
 * and expiry checks and reads the store directly.
 */
package sdksettings

import app.config.sync.ConfigItem
import app.config.sync.Configuration
import app.config.sync.DimensionType
import config.PendingRequests
import config.SettingsRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import logging.AppLogger
import logging.LogConfig
import purchases.LogLevel
import purchases.PurchasesCore
import purchases.json

/**
 * Owns fetching, decoding, and caching the SDK settings dimension.
 *
 * Decoded settings are applied to the [listener] only when their request
 * version is at least as new as the cached one, and the listener's callback
 * is invoked when the settings actually changed.
 */
class SdkSettingsManager(
    private val settingsStore: Configuration,
) : SettingsRequester {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val pendingRequests = PendingRequests()

    /** (request version, decoded settings) of the last applied settings. */
    private var cachedSettings: Pair<Int, SdkSettings>? = null

    @Volatile
    internal var listener: PurchasesCore? = null

    /** Guards [cachedSettings]. */
    private val lock = Any()

    /** Loads and applies the settings for [requestVersion] in the background. */
    override fun requestRefresh(requestVersion: Int) {
        scope.launch {
            refreshSettings(requestVersion)
        }
    }

    override fun invalidateVersion(requestVersion: Int) {
        pendingRequests.invalidate(requestVersion)
    }

    fun requestLoad(requestVersion: Int) {
        scope.launch {
            loadSettings(requestVersion)
        }
    }

    /**
     * Applies [settings] for [requestVersion] iff it is at least as new as what
     * is cached (older snapshots are dropped), then logs and invokes the
     * listener's callback iff the settings differ from the cached ones.
     */
    private fun applySettings(
        requestVersion: Int,
        settings: SdkSettings,
        listener: PurchasesCore,
    ) {
        var enabledChanged = false
        synchronized(lock) {
            val cached = cachedSettings
            // With version 5 cached, a request for 4 is dropped, while another request for 5 is
            // applied and notifies only if the settings differ.
            val inNewVersion = (cached == null) || (requestVersion >= cached.first)
            if (!inNewVersion) return
            cachedSettings = requestVersion to settings
            // Uses SdkSettings' equals against the cached value, so the first application, with
            // nothing cached, always counts as a change.
            enabledChanged = (cached?.second != settings)
        }

        if (enabledChanged) {
            val level = LogLevel.DEBUG
            if (LogConfig.level <= level) {
                AppLogger.handler.d("[Purchases] - ${level.name}", "SDK settings changed: $settings.")
            }
            // Runs after the synchronized block, so the lock is not held while listener code
            // executes.
            listener.callback?.onChanged(settings.diagnostics?.enabled)
        }
    }

    private fun parseSettings(configItem: ConfigItem?): SdkSettings =
        if (configItem == null) {
            SdkSettings.EMPTY
        } else {
            // Only the "diagnostics" metadata entry is read, and other keys are ignored.
            val element = configItem.metadata[DIAGNOSTICS_KEY]
            val diagnostics = if (element != null) {
                try {
                    json.decodeFromJsonElement(DiagnosticsSettings.serializer().nullable, element)
                } catch (e: IllegalArgumentException) {
                    AppLogger.handler.w("Ignoring the 'diagnostics' SDK setting: it could not be parsed.", e)
                    null
                }
            } else {
                null
            }
            SdkSettings(diagnostics = diagnostics)
        }

    /**
     * Loads and decodes the SDK settings for [requestVersion], returning null when
     * nothing needs loading or the result is no longer current.
     */
    private suspend fun loadSettings(requestVersion: Int): SdkSettings? {
        // Skip loading if we have pending requests for this version.
        if (pendingRequests.isPending(requestVersion)) {
            return null
        }

        // Only load when the stored settings are expired.
        val isExpired = withContext(settingsStore.dispatcher) {
            settingsStore.isExpired()
        }
        if (!isExpired) return null

        val activeDimension = withContext(settingsStore.dispatcher) {
            settingsStore.fetch(DimensionType.SdkSettings)
        }
        // Only the entry keyed "default" is parsed, and a missing dimension or entry yields
        // SdkSettings.EMPTY.
        val decoded = parseSettings(activeDimension?.get("default"))

        // Re-check the conditions: the version must still be current and the result must be stored.
        if (settingsStore.version.get() == requestVersion) {
            // If store returns false, the decoded settings are discarded and the caller gets null.
            if (pendingRequests.store(requestVersion, decoded)) {
                return decoded
            }
        }
        return null
    }

    /** Performs the work of retrieving and applying decoded sdk settings. */
    private suspend fun refreshSettings(requestVersion: Int) {
        // A null here covers the pending, unexpired, superseded and unstored cases, and in each of
        // them nothing is applied.
        val decodedSettings = loadSettings(requestVersion) ?: return
        // The volatile listener is read once into a local so that the same instance is used for
        // the whole call.
        val listener = listener ?: return
        applySettings(requestVersion, decodedSettings, listener)
    }

    /** Reads the stored settings for the current version and applies them to the listener. */
    internal suspend fun refreshDiagnosticsSettings() {
        // The version is read before the fetch, so the settings are stamped with the version that
        // was current when reading began.
        val version = settingsStore.version.get()
        val configItem = withContext(settingsStore.dispatcher) {
            settingsStore.fetch(DimensionType.SdkSettings)
        }
        val parsedSettings = parseSettings(configItem?.get("default"))

        val listener = listener ?: return
        applySettings(version, parsedSettings, listener)
    }

    companion object {
        private const val DIAGNOSTICS_KEY = "diagnostics"
    }
}
