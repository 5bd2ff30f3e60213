/*
 * Adapts one callable to three targets chosen by kind: kind 0 forwards a string key and a
 * continuation to WorkflowResolver.accessResolveWorkflowBody, kinds 1 to 8 register a callback on
 * a CallbackRegistry and return Unit, and any other kind tests one element of a descriptor and
 * stores the answer on a marker.
 */
package app.pipeline

import app.callbacks.CallbackRegistry

/**
 * Function reference whose [kind] selects the target that [invoke] forwards to: the resolver's
 * workflow body, a callback registration, or the marker for absent elements.
 */
class DelegatingFunctionReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val kind: Int,
) : kotlin.jvm.internal.h(arity, receiver, owner, name, signature, flags), t8.p_2 {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val key = p1 as String
                val continuation = p2 as k8.c_2
                return WorkflowResolver.accessResolveWorkflowBody(receiver as WorkflowResolver, key, continuation)
            }
            // Kinds 1 to 8 run the same registration and differ only in the value held in kind.
            1, 2, 3, 4, 5, 6, 7, 8 -> {
                val id = p1 as Long?
                val callback = p2 as t8.l_2
                (receiver as CallbackRegistry).register(id, callback)
                return Unit
            }
            else -> {
                val descriptor = p1 as p9.e_2
                val index = (p2 as Number).toInt()
                val marker = receiver as t9.j_2
                // True when the element is not optional but its descriptor is nullable.
                val absent = !descriptor.j(index) && descriptor.i(index).g()
                marker.b = absent
                return absent
            }
        }
    }
}
