/*
 * Turns a two-argument action into a one-argument function by supplying a fixed DataSource and
 * casting each value by variant.
 */
package app.response

import app.deferred.PurchasesError
import app.source.DataSource

class ForwardingListener(

	private val action: (Any, DataSource) -> Unit,

	private val dataSource: DataSource,

	private val variant: Int

) : (Any) -> Unit {

	override fun invoke(value: Any) {
		// Variant 0 forwards an error, any other variant a processed response.
		when (variant) {
			// A mismatched value type throws ClassCastException.
			0 -> action(value as PurchasesError, dataSource)
			else -> action(value as ProcessedResponse, dataSource)
		}
	}
}
