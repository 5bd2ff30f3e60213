package app.purchases.callbacks

import app.config.sync.Configuration
import app.events.ConstraintEvent
import app.purchases.OfferingMapper
import app.purchases.WorkSpec
import app.purchases.mapping.TransactionMapper
import app.purchases.models.CustomerInfoData
import app.purchases.models.Offering
import app.purchases.models.Offerings
import app.purchases.records.PurchaseRecord
import app.support.ValueHolder
import app.util.JsonConverter
import app.util.Logger
import app.util.time.DateFormatter
import app.work.WorkLogTags
import kotlinx.coroutines.CoroutineScope

internal object CustomerInfoMapper {
    /**
     * Each date is written twice, as text through DateFormatter and as the number from its time
     * property, and a missing date gives null in both forms. For example, a null
     * latestExpirationDate yields null under latestExpirationDate and latestExpirationDateMillis.
     * Identifier sets become lists, enums become their names and URLs their string form, while
     * each entitlement entry passes through JsonConverter on its own. The pairs are collected with
     * toMap, where a repeated key would keep its last value, but every key here differs.
     * originalApplicationVersion is always null, and empty collections give empty maps or lists.
     */
    fun map(customerInfo: CustomerInfoData): Map<String, Any?> = listOf(
        "entitlements" to mapOf(
            "all" to customerInfo.entitlements.all.mapValues { JsonConverter.convert(it.value) },
            "active" to customerInfo.entitlements.active.mapValues { JsonConverter.convert(it.value) },
            "verification" to customerInfo.entitlements.verification.name,
        ),
        "activeSubscriptions" to customerInfo.activeSubscriptions.value.toList(),
        "allPurchasedProductIdentifiers" to customerInfo.allPurchasedProductIdentifiers.value.toList(),
        "latestExpirationDate" to customerInfo.latestExpirationDate.value?.let(DateFormatter::format),
        "latestExpirationDateMillis" to customerInfo.latestExpirationDate.value?.time,
        "firstSeen" to DateFormatter.format(customerInfo.firstSeen),
        "firstSeenMillis" to customerInfo.firstSeen.time,
        "originalAppUserId" to customerInfo.originalAppUserId,
        "requestDate" to DateFormatter.format(customerInfo.requestDate),
        "requestDateMillis" to customerInfo.requestDate.time,
        "allExpirationDates" to customerInfo.allExpirationDates.mapValues { it.value?.let(DateFormatter::format) },
        "allExpirationDatesMillis" to customerInfo.allExpirationDates.mapValues { it.value?.time },
        "allPurchaseDates" to customerInfo.allPurchaseDates.mapValues { it.value?.let(DateFormatter::format) },
        "allPurchaseDatesMillis" to customerInfo.allPurchaseDates.mapValues { it.value?.time },
        "originalApplicationVersion" to null,
        "managementURL" to customerInfo.managementUrl?.toString(),
        "originalPurchaseDate" to customerInfo.originalPurchaseDate?.let(DateFormatter::format),
        "originalPurchaseDateMillis" to customerInfo.originalPurchaseDate?.time,
        "nonSubscriptionTransactions" to customerInfo.nonSubscriptionTransactions.value.map {
            // One map per non-subscription transaction, in the order of the source list. The
            // transaction id and the product identifier each appear under two keys with the same
            // value, so readers of either key name get the same data. purchaseDate is formatted
            // with no null check, unlike the optional dates elsewhere in this mapper.
            mapOf(
                "transactionIdentifier" to it.transactionId,
                "revenueCatId" to it.transactionId,
                "productIdentifier" to it.productIdentifier,
                "productId" to it.productIdentifier,
                "purchaseDateMillis" to it.purchaseDate.time,
                "purchaseDate" to DateFormatter.format(it.purchaseDate),
            )
        },
        "subscriptionsByProductIdentifier" to customerInfo.subscriptionsByProductIdentifier.value.mapValues {
            // The outer map keeps the keys of subscriptionsByProductIdentifier, and each value
            // becomes a map of that subscription's fields. Optional dates such as expiresDate,
            // refundedAt or autoResumeDate stay null when absent and, unlike the top-level dates,
            // get no millisecond twin. store, ownershipType and periodType are sent as enum names,
            // and managementURL is null when the subscription has no URL.
            mapOf(
                "productIdentifier" to it.value.productIdentifier,
                "purchaseDate" to DateFormatter.format(it.value.purchaseDate),
                "originalPurchaseDate" to it.value.originalPurchaseDate?.let(DateFormatter::format),
                "expiresDate" to it.value.expiresDate?.let(DateFormatter::format),
                "store" to it.value.store.name,
                "unsubscribeDetectedAt" to it.value.unsubscribeDetectedAt?.let(DateFormatter::format),
                "isSandbox" to it.value.isSandbox,
                "billingIssuesDetectedAt" to it.value.billingIssuesDetectedAt?.let(
                    DateFormatter::format,
                ),
                "gracePeriodExpiresDate" to it.value.gracePeriodExpiresDate?.let(DateFormatter::format),
                "ownershipType" to it.value.ownershipType.name,
                "periodType" to it.value.periodType.name,
                "refundedAt" to it.value.refundedAt?.let(DateFormatter::format),
                "storeTransactionId" to it.value.storeTransactionId,
                "isActive" to it.value.isActive,
                "willRenew" to it.value.willRenew,
                "autoResumeDate" to it.value.autoResumeDate?.let(DateFormatter::format),
                "displayName" to it.value.displayName,
                "managementURL" to it.value.managementUrl?.toString(),
                "productPlanIdentifier" to it.value.productPlanIdentifier,
            )
        },
    ).toMap()
}

/** Coroutine block that just runs [action]. */
internal fun actionBlock(action: () -> Unit): suspend CoroutineScope.() -> Unit = {
    action()
}

/** Coroutine block producing the map form of [customerInfo]. */
internal fun customerInfoBlock(customerInfo: CustomerInfoData): suspend CoroutineScope.() -> Map<String, Any?> = {
    CustomerInfoMapper.map(customerInfo)
}

/** Coroutine block producing the map form of all offerings and the current one. */
internal fun offeringsBlock(offerings: Offerings): suspend CoroutineScope.() -> Map<String, Any?> = {
    mapOf(
        "all" to offerings.all.mapValues { OfferingMapper.map(it.value) },
        "current" to offerings.current?.let(OfferingMapper::map),
    )
}

/** Coroutine block producing the map form of a single [offering]. */
internal fun offeringBlock(offering: Offering): suspend CoroutineScope.() -> Map<String, Any?> = {
    OfferingMapper.map(offering)
}

/** Coroutine block converting each of [records]. */
internal fun transactionsBlock(records: List<PurchaseRecord>): suspend CoroutineScope.() -> List<Any?> = {
    records.map { TransactionMapper.map(it) }
}

/** Coroutine block telling whether [config] is enabled and has a current value. */
internal fun isConfiguredBlock(config: Configuration): suspend CoroutineScope.() -> Boolean = {
    config.isEnabled && config.store.current() != null
}

/** Coroutine block that forces the lazy value of [holder] to initialise. */
internal fun lazyInitBlock(holder: ValueHolder): suspend CoroutineScope.() -> Unit = {
    holder.lazyValue.value
}

/** Block that logs a constraint change for [spec]. */
internal fun constraintsChangedBlock(spec: WorkSpec): suspend ConstraintEvent.() -> Unit = {
    Logger.get().debug(WorkLogTags.TAG, "Constraints changed for $spec")
}
