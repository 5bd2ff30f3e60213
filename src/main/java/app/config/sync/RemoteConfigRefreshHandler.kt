/*
 * Serves as the completion callback for a remote config fetch and is tied to one manager
 * generation. A response that arrives after the manager's generation has moved on is dropped
 * before any logging or work. A missing request time only adds a warning, and the flow goes on. A
 * null config counts as not modified and only schedules updateLastUpdateTime. A real config
 * schedules persistRefresh with the prior state. Both run as coroutines on the manager's scope, so
 * invoke returns before they finish.
 */
package app.config.sync

import app.purchases.LogLevel
import app.purchases.callbacks.currentLogHandler
import app.purchases.callbacks.currentLogLevel
import app.purchases.http.ResponseOrigin
import app.purchases.network.RemoteConfigResponse
import java.util.Date
import kotlinx.coroutines.launch

internal class RemoteConfigRefreshHandler(
    private val manager: RemoteConfigManager,
    private val generation: Int,
    private val state: PersistedRemoteConfigState?,
) : (RemoteConfigResponse?, Date?, ResponseOrigin) -> Unit {

    override fun invoke(config: RemoteConfigResponse?, requestTime: Date?, origin: ResponseOrigin) {
        val scope = manager.scope

        if (manager.currentGeneration.get() != generation) {
            return
        }

        if (requestTime == null) {
            val level = LogLevel.WARN
            val handler = currentLogHandler
            if (currentLogLevel <= level) {
                handler.warn(
                    "[Purchases] - ${level.name}",
                    "Remote config response carried no X-RevenueCat-Request-Time header. Keeping the previous refresh time; the server cannot see how fresh this client's configuration is.",
                )
            }
        }

        if (config == null) {
            val level = LogLevel.DEBUG
            val handler = currentLogHandler
            if (currentLogLevel <= level) {
                handler.debug("[Purchases] - ${level.name}", "Remote config unchanged (204 Not Modified).")
            }
            scope.launch {
                manager.updateLastUpdateTime(generation, requestTime)
            }
            return
        }

        scope.launch {
            manager.persistRefresh(config, generation, state, requestTime)
        }
    }
}
