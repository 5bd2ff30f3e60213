/*
 * Handles a failed main remote config request by trying a fallback host once, but only when the
 * failure may be retried and there is no persisted state to fall back on. It builds a
 * FallbackSuccessHandler and a FallbackFailureHandler for the same generation and registers a
 * fetch call on the manager's fallbackClient. Any other error is only logged, and only while the
 * generation is current.
 */
package app.config.sync

import app.purchases.LogLevel
import app.purchases.PurchasesError
import app.purchases.PurchasesErrorCode
import app.purchases.callbacks.CallbackCacheKey
import app.purchases.callbacks.Delay
import app.purchases.callbacks.ErrorBehavior
import app.purchases.callbacks.RemoteConfigFetchCall
import app.purchases.callbacks.currentLogHandler
import app.purchases.callbacks.currentLogLevel
import app.purchases.callbacks.errorLog
import app.purchases.network.RemoteConfigEndpoint

internal class FallbackErrorHandler(
    private val manager: RemoteConfigManager,
    private val generation: Int,
    private val isSandbox: Boolean,
    private val appUserIdEncoded: String,
    private val previousState: PersistedRemoteConfigState?,
) : (PurchasesError, ErrorBehavior) -> Unit {

    override fun invoke(error: PurchasesError, behavior: ErrorBehavior) {
        if (behavior == ErrorBehavior.SHOULD_RETRY && previousState == null) {
            // A newer generation has started since the main request, so this returns without
            // fetching or logging.
            if (manager.currentGeneration.get() != generation) return
            val level = LogLevel.VERBOSE
            val handler = currentLogHandler
            if (currentLogLevel <= level) {
                handler.verbose(
                    "[Purchases] - ${level.name}",
                    "Main remote config request failed with no cached config; trying the fallback endpoint.",
                )
            }
            val backend = manager.fallbackClient
            val onSuccess = FallbackSuccessHandler(manager, generation)
            val onError = FallbackFailureHandler(manager, generation)
            val url = backend.appConfig.fallbackBaseUrls.firstOrNull()
            // With no fallback URL, the failure handler is called directly, so the caller's
            // failure path still runs without any network call.
            if (url == null) {
                val fallbackError =
                    PurchasesError(PurchasesErrorCode.UnknownError, "No fallback base URL configured for remote config.")
                errorLog(fallbackError)
                onError(fallbackError)
            } else {
                val endpoint = RemoteConfigEndpoint(appUserIdEncoded)
                val cacheKey = CallbackCacheKey(listOf(endpoint.getPath()), isSandbox)
                val call = RemoteConfigFetchCall(backend, url, endpoint, cacheKey)
                // Registration happens while holding the backend's monitor, and the delay depends
                // on isSandbox.
                synchronized(backend) {
                    val delay = Delay.forRequest(isSandbox)
                    backend.addCallback(
                        backend.remoteConfigCallbacks,
                        call,
                        backend.dispatcher,
                        cacheKey,
                        onSuccess to onError,
                        delay,
                    )
                }
            }
        } else if (manager.isCurrent(generation)) {
            // This is reached for errors that can't be retried, or for retryable ones when
            // persisted state exists; stale generations stay silent.
            errorLog(error)
        }
    }
}
