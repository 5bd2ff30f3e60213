/*
 * Wraps a ResponseProcessor and success and failure callbacks as a function of JSON body, data
 * source and payload, delegating all work to ResponseProcessor.process.
 */
package app.response

import app.data.DataSource
import app.deferred.PurchasesError
import org.json.JSONObject

class ResponseHandler(

	private val handler: ResponseProcessor,

	private val onSuccess: (ProcessedResponse) -> Unit,

	private val onFailure: (PurchasesError?) -> Unit

) : (JSONObject, DataSource, String) -> Unit {

	override fun invoke(body: JSONObject, originalDataSource: DataSource, responsePayload: String) {
		// Handler and both callbacks pass unchanged into the static process call.
		ResponseProcessor.process(handler, body, originalDataSource, responsePayload, onSuccess, onFailure)
	}
}
