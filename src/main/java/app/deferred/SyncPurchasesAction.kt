/*
 * Wraps one of two deferred actions, chosen by type. Type 0, set by the ServiceHolder constructor,
 * sends a request with key, flag and paths and routes its outcomes to onResult. Type 1 passes
 * customer info to the holder's handler and then to the state's updater. Each branch casts the
 * fields to the types its constructor stored, so invoke only works on an instance whose fields
 * match its type.
 */
package app.deferred

import app.purchases.MultiRoleHolder
import holders.ServiceHolder
import kotlin.jvm.internal.Lambda
import listeners.CustomerInfoHandler

class SyncPurchasesAction : Lambda<Any?>, () -> Any? {
    @JvmField
    val type: Int

    @JvmField
    val handlerHolder: Any?

    @JvmField
    val payload: Any?

    @JvmField
    val flag: Boolean

    @JvmField
    val callbackHolder: Any?

    @JvmField
    val key: String?

    constructor(
        holder: MultiRoleHolder?,
        customerInfo: CustomerProfile?,
        flag: Boolean,
        state: PurchasesState?,
        key: String?,
    ) : super(0) {
        // Any type other than 0 takes the customer-info branch in invoke.
        type = 1
        handlerHolder = holder
        payload = customerInfo
        this.flag = flag
        callbackHolder = state
        this.key = key
    }

    override fun invoke(): Any? {
        when (type) {
            0 -> {
                val sender = (handlerHolder as ServiceHolder).requestSender as RequestSender
                val paths = payload as Set<*>
                // The same onResult receives every outcome through three wrappers, so it must
                // accept each kind of value they pass to it.
                val onResult = callbackHolder as (Any?) -> Any?
                sender.send(
                    key,
                    flag,
                    paths,
                    DeferredTask(onResult, 1),
                    CallbackBridge(onResult, 3),
                    CallbackBridge(onResult, 4),
                )
                return Unit
            }
            else -> {
                val customerInfo = payload as CustomerProfile
                val holder = handlerHolder as MultiRoleHolder
                (holder.customerInfoHandler as CustomerInfoHandler).invoke(customerInfo, flag)
                (callbackHolder as PurchasesState).customerInfoUpdater.handleUpdate(customerInfo, key)
                return Unit
            }
        }
    }

    constructor(
        holder: ServiceHolder?,
        key: String?,
        flag: Boolean,
        paths: Set<*>?,
        onResult: ((Any?) -> Any?)?,
    ) : super(0) {
        type = 0
        handlerHolder = holder
        this.key = key
        this.flag = flag
        payload = paths
        callbackHolder = onResult
    }
}
