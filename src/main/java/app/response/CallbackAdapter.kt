/*
 * Adapts a CallbackRunnable into a function of PurchasesError, handing each error straight to the
 * callback whatever the variant value.
 */
package app.response

import app.deferred.CallbackRunnable
import app.deferred.PurchasesError

class CallbackAdapter(val callback: CallbackRunnable, private val variant: Int) : (PurchasesError) -> Unit {
	override fun invoke(purchasesError: PurchasesError) {
		// Both variants forward the error unchanged.
		when (variant) {
			0 -> callback.invoke(purchasesError)
			else -> callback.invoke(purchasesError)
		}
	}
}
