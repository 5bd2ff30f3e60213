/*
 * Dispatches one argument to a callback chosen by an integer tag, casting both the stored target
 * and the argument to the types that tag expects. Most branches forward an error, map or value to
 * a function or listener, some after debug logging. Other branches start store queries on a
 * connection passed in as the argument, save entitlement mappings to preference storage, or decode
 * merged remote config. Every branch returns Unit except tag 8, which returns the decoded config
 * or null. If the tag and the target's type do not match, the cast throws a ClassCastException.
 */
package app.purchases.callbacks

import app.billingclient.StoreConnection
import app.billingclient.StoreResult
import app.billingutil.BillingCall
import app.billingutil.BillingParams
import app.billingutil.ErrorCallbackHolder
import app.blockstore.TimeoutAction
import app.collections.EmptyEntries
import app.collections.EmptyItems
import app.config.ConfigBlobSource
import app.json.JsonNode
import app.logformat.LogLines
import app.logmessages.LogMessage
import app.logtags.LogTags
import app.purchases.BillingClient
import app.purchases.JsonDefaults
import app.purchases.LogLevel
import app.purchases.PurchasesError
import app.purchases.PurchasesErrorCode
import app.purchases.RemoteConfig
import app.purchases.billing.BillingConnectSubscription
import app.purchases.billing.BillingResultListener
import app.purchases.billing.DispatchSubscription
import app.purchases.billing.EventSink
import app.purchases.billing.HistoryQueryParams
import app.purchases.billing.PurchasesQueryParams
import app.purchases.billing.QueryResponseListener
import app.purchases.cache.PurchaseCache
import app.purchases.common.AppLogger
import app.purchases.common.LogIntent
import app.purchases.common.LogSettings
import app.purchases.entitlements.ProductEntitlementMapping
import app.receipts.ReceiptSource
import app.reporting.ErrorReporter
import app.selectors.DefaultSelector
import app.sequences.ItemSequence
import app.sequences.SequenceOps
import app.serialization.SerialHolder
import app.serialization.builtins.DescriptorConstants
import app.serialization.descriptors.SerialBuilder
import app.serialization.errors.SerializationFailure
import app.support.CacheHolder
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

// Runs the callback selected by [kind] against [target].
class CallbackAdapter(
    val target: Any?,
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * The result depends on kind: tag 8 yields a RemoteConfig or null, and every other branch
     * yields Unit. p1 may be null only where the branch casts it to a nullable type, as in tag 2;
     * tags 0 and 1 ignore it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        // Any kind outside 0..17, including a negative one, falls into the final branch, which
        // treats p1 as a SerialBuilder.
        return when (kind) {
            0 -> Unit.also {
                val level = LogLevel.DEBUG
                val handler = AppLogger.handler
                // The message is built and emitted only when the configured level is DEBUG or
                // lower; at a higher threshold the branch just runs the target.
                if (LogSettings.level <= level) {
                    LogLines.log(level, StringBuilder("[Purchases] - "), handler, "Block store cached UserID cleared if any")
                }
                (target as () -> Unit).invoke()
            }
            // The argument is ignored and the target is always called with true.
            1 -> Unit.also { (target as (Boolean) -> Unit).invoke(true) }
            2 -> Unit.also {
                val error = p1 as PurchasesError?
                val sink = target as EventSink
                // A null error counts as success, so the sink runs its next step; a non-null error
                // goes to onError instead.
                if (error != null) sink.onError(error) else sink.execute()
            }
            3 -> Unit.also {
                val client = p1 as StoreConnection
                // A fresh flag is created for each invocation and handed to the listener, so no
                // response state carries over between calls.
                val hasResponded = AtomicBoolean(false)
                val subscription = target as BillingConnectSubscription
                val listener = BillingResultListener(0, hasResponded, subscription)
                // The call could not be scheduled, so report a failed result right away.
                if (StoreConnection.submitWithTimeout(
                        BillingCall(client, listener),
                        30000L,
                        TimeoutAction(3, client, listener),
                        client.callbackHandler(),
                        client.executorService(),
                    ) == null
                ) {
                    // Submission is bounded by a 30000 ms timeout handled by TimeoutAction. On the
                    // failure path, the unavailable result is logged and then passed to the
                    // listener with a null second argument.
                    val result = client.unavailableResult()
                    client.logResult(25, 13, result)
                    listener.onResult(result, null)
                }
            }
            4 -> Unit.also {
                val client = p1 as StoreConnection
                val hasResponded = AtomicBoolean(false)
                val subscription = target as DispatchSubscription
                val params = subscription.params as HistoryQueryParams
                // The request time is captured before the query is issued and handed to the
                // response listener together with the subscription.
                val requestDate = Date()
                val queryParams = BillingParams.forProductType(params.productType)
                // When forProductType returns null, no query is sent, and the subscription instead
                // receives a result with response code 5 and a null list.
                if (queryParams != null) {
                    client.query(queryParams, QueryResponseListener(hasResponded, subscription, requestDate, 0))
                } else {
                    AppLogger.handler.error(String.format("Invalid product type passed to %s.", "queryPurchaseHistory"), null)
                    val builder = StoreResult.newBuilder()
                    builder.responseCode = 5
                    subscription.deliverResult(builder.build(), null)
                }
            }
            5 -> Unit.also {
                val client = p1 as StoreConnection
                val subscription = target as DispatchSubscription
                val params = subscription.params as PurchasesQueryParams
                val queryParams = BillingParams.forProductType(params.productType)
                if (queryParams != null) {
                    val productType = params.productType
                    // Unlike tag 4, the response listener also receives the product type and a
                    // callback built from the subscription and the constant 12.
                    val onQueried = androidx.credentials.playservices.controllers.CreateRestoreCredential.a_2(subscription, 12)
                    val hasResponded = AtomicBoolean(false)
                    val requestDate = Date()
                    client.query(
                        queryParams,
                        ee.forgr.capacitor_updater.f0_2(hasResponded, subscription, productType, requestDate, onQueried),
                    )
                } else {
                    AppLogger.handler.error(String.format("Invalid product type passed to %s.", "queryPurchasesByType"), null)
                    val builder = StoreResult.newBuilder()
                    builder.responseCode = 5
                    // Unlike tag 4, the result for an invalid product type is paired with an empty
                    // collection rather than null.
                    subscription.deliverResult(builder.build(), EmptyItems)
                }
            }
            // Tags 6 and 9 are identical: each passes the error unchanged to a single-argument
            // function.
            6 -> Unit.also { (target as (PurchasesError) -> Unit).invoke(p1 as PurchasesError) }
            7 -> Unit.also {
                val mapping = p1 as ProductEntitlementMapping
                val cache = (target as CacheHolder).cache as PurchaseCache
                // Both writes happen under the cache's monitor, and the mapping JSON is stored
                // before its update timestamp. The nested synchronized re-enters a lock this
                // thread already holds, so it does not block.
                synchronized(cache) {
                    val json = mapping.toJson()
                    cache.preferences.edit().putString(cache.productEntitlementMappingKey.value, json.toString()).apply()
                    synchronized(cache) {
                        val date = Date()
                        cache.preferences.edit().putLong(cache.productEntitlementMappingUpdatedKey.value, date.time).apply()
                    }
                }
                // The success message is logged after the lock is released, and only when the
                // level is DEBUG or lower.
                val level = LogLevel.DEBUG
                val handler = AppLogger.handler
                if (LogSettings.level <= level) {
                    LogLines.log(level, StringBuilder("[Purchases] - "), handler, "Successfully updated product entitlement mappings.")
                }
            }
            8 -> {
                val merged = p1 as JsonNode
                // Decoding uses the shared JsonDefaults instance. A SerializationFailure is logged
                // with the source topic and becomes a null result, while any other exception
                // propagates to the caller.
                try {
                    val json = JsonDefaults.json
                    json.decodeFromElement(RemoteConfig.serializer(), merged)
                } catch (e: SerializationFailure) {
                    val source = target as ConfigBlobSource
                    AppLogger.handler.error("Failed to decode merged remote config blobs from topic '" + source.topic() + "' as JSON.", e)
                    null
                }
            }
            9 -> Unit.also { (target as (PurchasesError) -> Unit).invoke(p1 as PurchasesError) }
            10 -> Unit.also {
                val countryCode = p1 as String
                (target as BillingClient).countryCode = countryCode
                val level = LogLevel.DEBUG
                val handler = AppLogger.handler
                if (LogSettings.level <= level) {
                    handler.debug(
                        LogTags.tag(level, StringBuilder("[Purchases] - ")),
                        String.format("Billing connected with country code: %s", countryCode),
                    )
                }
            }
            11 -> Unit.also {
                val err = p1 as PurchasesError
                // The error is logged first, and then the holder's onError, cast to an
                // error-taking function, is called with the same error.
                AppLogger.logError(err)
                ((target as ErrorCallbackHolder).onError as (PurchasesError) -> Unit).invoke(err)
            }
            12 -> Unit.also {
                val err = p1 as PurchasesError
                val intent = LogIntent.RC_ERROR
                // Invoking the LogMessage produces the string that is logged; the original error
                // is then forwarded unchanged.
                val message = LogMessage(intent, err, 6)
                AppLogger.handler.error(message.invoke() as String, null)
                (target as (PurchasesError) -> Unit).invoke(err)
            }
            13 -> Unit.also { (target as (Map<String, String?>) -> Unit).invoke(p1 as Map<String, String?>) }
            // The error is reported with a false flag and no extra entries.
            14 -> Unit.also { (target as ErrorReporter).reportError(p1 as PurchasesError, false, EmptyEntries) }
            // If the receipt source has no error listener, the error is dropped without any call.
            15 -> Unit.also { (target as ReceiptSource).errorListener()?.onError(p1 as PurchasesError) }
            16 -> Unit.also {
                // The incoming error is not forwarded itself; its string form is embedded in the
                // message of a new InvalidReceiptError.
                val error = p1 as PurchasesError
                (target as (PurchasesError) -> Unit).invoke(
                    PurchasesError(
                        PurchasesErrorCode.InvalidReceiptError,
                        "Couldn't get Amazon receipt data from RevenueCat backend. Error: $error",
                    )
                )
            }
            // The sequence is collected with the default selector, and the collected result is
            // passed to the target.
            17 -> Unit.also { (target as (Any?) -> Unit).invoke(SequenceOps.collect(p1 as ItemSequence, DefaultSelector)) }
            else -> Unit.also { (p1 as SerialBuilder).addElement((target as SerialHolder).elementName, DescriptorConstants.descriptor) }
        }
    }
}
