/*
 * Runs one of two suspend blocks for a Configuration owner and a request. Kind 0 waits until the
 * owner has loaded and then looks the request up in the owner's cache. Any other kind forwards the
 * request through Configuration.request. invoke runs a copy built by create, so each call starts
 * at label 0, and both blocks set label 1 before their suspending call.
 */
package app.config.sync

import continuations.Continuation
import lambdas.SuspendLambdaBase
import results.PurchaseResult
import results.ResultKt
import suspension.CloudStorage

class FetchSuspendLambda(
    val owner: Configuration,
    val request: HttpMethod,
    completion: Continuation<*>?,
    val kind: Int,
) : SuspendLambdaBase(2, completion), Function2<Any?, Any?, Any?> {
    // Resume label of the suspend block.
    var state: Int = 0

    /**
     * create ignores its result argument; any kind other than 0 is rebuilt as kind 1.
     */
    override fun create(completion: Continuation<*>?, result: Any?): Continuation<*>? {
        return when (kind) {
            0 -> FetchSuspendLambda(owner, request, completion, 0)
            else -> FetchSuspendLambda(owner, request, completion, 1)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p2 as Continuation<*>?, p1) as FetchSuspendLambda).invokeSuspend(PurchaseResult.Unit)
    }

    override fun invokeSuspend(value: Any?): Any? {
        when (kind) {
            0 -> {
                if (state != 0) {
                    if (state != 1) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    ResultKt.throwOnFailure(value)
                } else {
                    ResultKt.throwOnFailure(value)
                    state = 1
                    val localResult = owner.awaitLoaded(this)
                    if (localResult === CloudStorage.COROUTINE_SUSPENDED) {
                        return CloudStorage.COROUTINE_SUSPENDED
                    }
                }
                // If the wait ends without the owner being loaded, null is returned instead of a
                // cache lookup.
                if (!owner.loaded) {
                    return null
                }
                return owner.cache.lookup(request)
            }
        }
        // Resume path of the request block: once a failure has been rethrown, the resumed value is
        // the result.
        if (state != 0) {
            if (state != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            ResultKt.throwOnFailure(value)
            return value
        }
        ResultKt.throwOnFailure(value)
        state = 1
        // The call's return, suspension marker included, is passed straight up.
        return Configuration.request(owner, request, this)
    }
}
