/*
 * Receives a decoded RemoteConfiguration and launches a TaskContinuation in the owner's scope to
 * handle it. It does so only while requestId still equals the owner's generation counter. The
 * response info is ignored, and the result is always Unit.
 */
package app.config.sync

import app.purchases.callbacks.TaskContinuation
import kotlin.jvm.internal.Lambda
import network.ResponseInfo
import results.PurchaseResult
import scopes.CoroutineLauncher

class ResponseHandler(
    val owner: Configuration,
    val requestId: Int,
) : Lambda<PurchaseResult>(2), Function2<RemoteConfiguration, ResponseInfo, PurchaseResult> {
    override fun invoke(response: RemoteConfiguration, unused: ResponseInfo): PurchaseResult {
        val current = owner.generation.get()
        // Only the latest request may apply its response.
        if (current == requestId) {
            CoroutineLauncher.launch(
                owner.scope,
                null,
                null,
                TaskContinuation(owner, requestId, response, null, 9),
                3
            )
        }
        return PurchaseResult.Unit
    }
}
