/*
 * Wraps several operations, chosen by kind, as one suspend function. Each operation reads a
 * captured value, except kind 7, which reads the invocation argument. Every call builds a fresh
 * instance through create and runs invokeSuspend on it, and that work finishes without suspending.
 * Kinds 0 to 2 perform side effects and return Unit. Kinds 3 to 6 turn customer, offering and
 * package objects into nested maps and lists of plain values. Kind 7 tests a purchase result, and
 * any other kind reports whether a BillingState is enabled with a current source.
 */
package app.snapshot

import app.billing.BillingState
import app.common.ServiceHolder
import app.dates.DateFormats
import app.deferred.CustomerInfo
import app.deferred.Offering
import app.deferred.SnapshotSource2
import app.mapping.Packages
import app.products.Package
import app.purchase.ProductChangePending
import app.purchase.PurchaseResult
import app.work.constraints.TagHolder
import app.deferred.Logger2
import app.work.model.ConstraintsInfo
import com.google.android.gms.internal.auth.r0_2
import com.google.android.gms.internal.auth.x0_2

/**
 * value must have the type that its kind casts to in invokeSuspend. A mismatch throws when the
 * lambda is invoked, not when it is constructed.
 */
class SnapshotSuspendLambda(
  val kind: Int,
  var value: Any?
) : suspend (Any?) -> Any? {
  // kind 7 checks the value it is invoked with; the others keep their captured value
  fun create(obj: Any?): SnapshotSuspendLambda =
    if (kind == 7) SnapshotSuspendLambda(kind, obj) else SnapshotSuspendLambda(kind, value)

  /**
   * A new instance per call leaves this object's value untouched, so repeated calls never replace
   * the value that another call reads.
   */
  override suspend fun invoke(obj: Any?): Any? = create(obj).invokeSuspend(Unit)

  /**
   * The parameter is ignored, and every branch reads value instead. No branch suspends, so the
   * result is ready by the time invoke returns.
   */
  fun invokeSuspend(obj: Any?): Any? {
    when (kind) {
      // Reading the Lazy's value forces its initialization if that has not happened yet. The
      // result is discarded, so this branch exists only for that side effect.
      0 -> {
        ((value as ServiceHolder).lazyValue as Lazy<*>).value
        return Unit
      }
      1 -> {
        val tag = TagHolder.tag
        val info = value as ConstraintsInfo
        // The log text depends on ConstraintsInfo's toString output.
        Logger2.get().debug(tag, "Constraints changed for $info")
        return Unit
      }
      // The captured value must be a no-argument function, and it runs once per invocation.
      2 -> {
        (value as () -> Unit).invoke()
        return Unit
      }
      3 -> {
        // Flattens a CustomerInfo into a string-keyed map. Top-level dates appear twice, as a
        // DateFormats string and as epoch milliseconds from getTime. A null date gives null under
        // both keys, so the keys are never left out.
        val customerInfo = value as CustomerInfo
        val originalPurchasedAt = customerInfo.originalPurchaseDate
        val purchaseDatesByProduct = customerInfo.allPurchaseDatesByProduct
        val expirationDatesByProduct = customerInfo.allExpirationDatesByProduct
        val requestedAt = customerInfo.requestDate
        val firstSeenAt = customerInfo.firstSeen
        val entitlementInfos = customerInfo.entitlements

        // Each entitlement value goes through r0_2.o. LinkedHashMap keeps the source map's
        // iteration order in the output.
        val allMap = LinkedHashMap<String, Any?>()
        val allIterator = entitlementInfos.all.entries.iterator()
        while (allIterator.hasNext()) {
          val next = allIterator.next()
          allMap.put(next.key, r0_2.o(next.value))
        }
        val allEntitlements = Pair("all", allMap)

        val activeMap = LinkedHashMap<String, Any?>()
        val activeIterator = entitlementInfos.active.entries.iterator()
        while (activeIterator.hasNext()) {
          val next = activeIterator.next()
          activeMap.put(next.key, r0_2.o(next.value))
        }
        val activeEntitlements = Pair("active", activeMap)

        // Example: if entitlements.active holds only the key "pro", the "active" entry is a
        // one-key map for "pro". "verification" holds the enum constant's name as a string.
        val entitlements = Pair(
          "entitlements",
          mapOf(
            allEntitlements,
            activeEntitlements,
            Pair("verification", entitlementInfos.verification.name)
          )
        )
        // toList copies both collections into new lists, so the snapshot does not share them with
        // customerInfo.
        val activeSubscriptions = Pair("activeSubscriptions", customerInfo.activeSubscriptions.toList())
        val allPurchasedProductIdentifiers = Pair(
          "allPurchasedProductIdentifiers",
          customerInfo.allPurchasedProductIds.toList()
        )
        // Example: a null latestExpirationDate gives null here and under
        // latestExpirationDateMillis. A date at epoch millisecond 1000 gives its formatted string
        // here and 1000 in the millis entry.
        val latestExpirationDate = Pair(
          "latestExpirationDate",
          customerInfo.latestExpirationDate?.let { DateFormats.format(it) }
        )
        val latestExpirationDateMillis = Pair(
          "latestExpirationDateMillis",
          customerInfo.latestExpirationDate?.getTime()
        )
        // firstSeen and requestDate are formatted without ?.let, unlike the optional dates, so
        // they must be present on every CustomerInfo.
        val firstSeen = Pair(
          "firstSeen",
          DateFormats.format(firstSeenAt)
        )
        val firstSeenMillis = Pair(
          "firstSeenMillis",
          firstSeenAt.getTime()
        )
        val originalAppUserId = Pair(
          "originalAppUserId",
          customerInfo.originalAppUserId
        )
        val requestDate = Pair(
          "requestDate",
          DateFormats.format(requestedAt)
        )
        val requestDateMillis = Pair(
          "requestDateMillis",
          requestedAt.getTime()
        )

        // Expiration dates per product are walked twice, once for strings and once for
        // milliseconds. Both maps keep every product key, even when that product's date is null.
        val expirationMap = LinkedHashMap<String, String?>()
        val expirationIterator = expirationDatesByProduct.entries.iterator()

        while (expirationIterator.hasNext()) {
          val next = expirationIterator.next()
          expirationMap.put(next.key, next.value?.let { DateFormats.format(it) })
        }
        val allExpirationDates = Pair(
          "allExpirationDates",
          expirationMap
        )

        val expirationMillisMap = LinkedHashMap<String, Long?>()
        val expirationMillisIterator = expirationDatesByProduct.entries.iterator()

        while (expirationMillisIterator.hasNext()) {
          val next = expirationMillisIterator.next()
          expirationMillisMap.put(next.key, next.value?.getTime())
        }
        val allExpirationDatesMillis = Pair(
          "allExpirationDatesMillis",
          expirationMillisMap
        )

        // Purchase dates follow the same two-pass pattern, so a product without a purchase date
        // still appears with null in both maps.
        val purchaseMap = LinkedHashMap<String, String?>()
        val purchaseIterator = purchaseDatesByProduct.entries.iterator()

        while (purchaseIterator.hasNext()) {
          val next = purchaseIterator.next()
          purchaseMap.put(next.key, next.value?.let { DateFormats.format(it) })
        }
        val allPurchaseDates = Pair(
          "allPurchaseDates",
          purchaseMap
        )

        val purchaseMillisMap = LinkedHashMap<String, Long?>()
        val purchaseMillisIterator = purchaseDatesByProduct.entries.iterator()

        while (purchaseMillisIterator.hasNext()) {
          val next = purchaseMillisIterator.next()
          purchaseMillisMap.put(next.key, next.value?.getTime())
        }
        val allPurchaseDatesMillis = Pair(
          "allPurchaseDatesMillis",
          purchaseMillisMap
        )

        val originalApplicationVersion = Pair(
          "originalApplicationVersion",
          null
        )
        // A null managementURL stays null. Otherwise the URL's toString text is stored.
        val managementURL = Pair(
          "managementURL",
          customerInfo.managementURL?.toString()
        )
        val originalPurchaseDate = Pair(
          "originalPurchaseDate",
          originalPurchasedAt?.let { DateFormats.format(it) }
        )
        val originalPurchaseDateMillis = Pair(
          "originalPurchaseDateMillis",
          originalPurchasedAt?.getTime()
        )

        val list = customerInfo.nonSubscriptionTransactions
        // Sized to the transaction count, the list holds one map per transaction in the source
        // list's order.
        val arrayList = ArrayList<Map<String, Any?>>(list.size)
        val transactionIterator = list.iterator()

        while (transactionIterator.hasNext()) {
          val transaction = transactionIterator.next()
          // Each transaction's identifier and product identifier are each written under two keys
          // with the same value.
          val transactionIdentifier = Pair(
            "transactionIdentifier",
            transaction.transactionIdentifier
          )
          val revenueCatId = Pair(
            "revenueCatId",
            transaction.transactionIdentifier
          )
          val productIdentifier = Pair(
            "productIdentifier",
            transaction.productIdentifier
          )
          val productId = Pair(
            "productId",
            transaction.productIdentifier
          )
          // purchaseDate is used without a null check and written both as milliseconds and as a
          // formatted string.
          val purchaseDate = transaction.purchaseDate
          arrayList.add(
            mapOf(
              transactionIdentifier,
              revenueCatId,
              productIdentifier,
              productId,
              Pair(
                "purchaseDateMillis",
                purchaseDate.getTime()
              ),
              Pair(
                "purchaseDate",
                DateFormats.format(purchaseDate)
              )
            )
          )
        }
        val nonSubscriptionTransactions = Pair(
          "nonSubscriptionTransactions",
          arrayList
        )

        // Each subscription becomes a map under the same key it has in
        // subscriptionsByProductIdentifier. store, ownershipType and periodType are stored by
        // their constant names, and nullable dates become null instead of being omitted.
        val subscriptions = customerInfo.subscriptionsByProductIdentifier
        val subscriptionMap = LinkedHashMap<String, Map<String, Any?>>()
        val subscriptionIterator = subscriptions.entries.iterator()
        while (subscriptionIterator.hasNext()) {
          val entry = subscriptionIterator.next()
          val key = entry.key
          val subscriptionInfo = entry.value
          val productIdentifier2 = Pair(
            "productIdentifier",
            subscriptionInfo.productIdentifier
          )
          val purchaseDate2 = Pair(
            "purchaseDate",
            DateFormats.format(subscriptionInfo.purchaseDate)
          )
          val originalPurchaseDate2 = Pair(
            "originalPurchaseDate",
            subscriptionInfo.originalPurchaseDate?.let { DateFormats.format(it) }
          )
          val expiresDate = Pair(
            "expiresDate",
            subscriptionInfo.expiresDate?.let { DateFormats.format(it) }
          )
          val store = Pair(
            "store",
            subscriptionInfo.store.name
          )
          val unsubscribeDetectedAt = Pair(
            "unsubscribeDetectedAt",
            subscriptionInfo.unsubscribeDetectedAt?.let { DateFormats.format(it) }
          )
          val isSandbox = Pair(
            "isSandbox",
            subscriptionInfo.isSandbox
          )
          val billingIssuesDetectedAt = Pair(
            "billingIssuesDetectedAt",
            subscriptionInfo.billingIssuesDetectedAt?.let { DateFormats.format(it) }
          )
          val gracePeriodExpiresDate = Pair(
            "gracePeriodExpiresDate",
            subscriptionInfo.gracePeriodExpiresDate?.let { DateFormats.format(it) }
          )
          val ownershipType = Pair(
            "ownershipType",
            subscriptionInfo.ownershipType.name
          )
          val periodType = Pair(
            "periodType",
            subscriptionInfo.periodType.name
          )
          val refundedAt = Pair(
            "refundedAt",
            subscriptionInfo.refundedAt?.let { DateFormats.format(it) }
          )
          val storeTransactionId = Pair(
            "storeTransactionId",
            subscriptionInfo.storeTransactionId
          )
          val isActive = Pair(
            "isActive",
            subscriptionInfo.isActive
          )
          val willRenew = Pair(
            "willRenew",
            subscriptionInfo.willRenew
          )
          val autoResumeDate = Pair(
            "autoResumeDate",
            subscriptionInfo.autoResumeDate?.let { DateFormats.format(it) }
          )
          val displayName = Pair(
            "displayName",
            subscriptionInfo.displayName
          )
          val managementURL2 = Pair(
            "managementURL",
            subscriptionInfo.managementURL?.toString()
          )
          // Unlike the top level, subscription dates are stored only as formatted strings, with no
          // milliseconds entries.
          subscriptionMap.put(
            key,
            mapOf(
              productIdentifier2,
              purchaseDate2,
              originalPurchaseDate2,
              expiresDate,
              store,
              unsubscribeDetectedAt,
              isSandbox,
              billingIssuesDetectedAt,
              gracePeriodExpiresDate,
              ownershipType,
              periodType,
              refundedAt,
              storeTransactionId,
              isActive,
              willRenew,
              autoResumeDate,
              displayName,
              managementURL2,
              Pair(
                "productPlanIdentifier",
                subscriptionInfo.productPlanIdentifier
              )
            )
          )
        }
        val subscriptionsByProductIdentifier = Pair(
          "subscriptionsByProductIdentifier",
          subscriptionMap
        )

        // mapOf keeps insertion order, so the keys come out in the order listed here. All twenty
        // keys are present on every call, some with null values.
        return mapOf(
          entitlements,
          activeSubscriptions,
          allPurchasedProductIdentifiers,
          latestExpirationDate,
          latestExpirationDateMillis,
          firstSeen,
          firstSeenMillis,
          originalAppUserId,
          requestDate,
          requestDateMillis,
          allExpirationDates,
          allExpirationDatesMillis,
          allPurchaseDates,
          allPurchaseDatesMillis,
          originalApplicationVersion,
          managementURL,
          originalPurchaseDate,
          originalPurchaseDateMillis,
          nonSubscriptionTransactions,
          subscriptionsByProductIdentifier
        )
      }
      4 -> {
        // Every entry of all goes through x0_2.s with its key order kept, and current goes through
        // the same call. A null current gives null under "current" while the key stays.
        val sourceHolder = value as SnapshotSource2
        val all = sourceHolder.all
        val linkedHashMap = LinkedHashMap<String, Any?>()
        val iterator = all.entries.iterator()
        while (iterator.hasNext()) {
          val next = iterator.next()
          linkedHashMap.put(next.key, x0_2.s(next.value))
        }
        return mapOf(
          Pair("all", linkedHashMap),
          Pair(
            "current",
            sourceHolder.current?.let { x0_2.s(it) }
          )
        )
      }
      5 -> {
        val offering = value as Offering
        // Applies the same x0_2.s call as kind 4, but to a single Offering.
        return x0_2.s(offering)
      }
      6 -> {
        // The element type is not checked by this cast, so a non-Package element fails only when
        // the loop reaches it. Output order matches the input list.
        val packages = value as List<Package>
        val arrayList = ArrayList<Any?>(packages.size)
        val iterator = packages.iterator()
        while (iterator.hasNext()) {
          arrayList.add(Packages.toMap(iterator.next()))
        }
        return arrayList
      }
      7 -> {
        val result = value as PurchaseResult
        // Returns a Boolean that is false only for a ProductChangePending result and true for
        // every other PurchaseResult.
        return result !is ProductChangePending
      }
    }
    // Reached by every kind outside 0 to 7, because each listed branch returns.
    val holder = value as BillingState
    // && short-circuits, so source.current() is called only when isEnabled is true. The result is
    // true only when the state is enabled and current() returns non-null.
    return holder.isEnabled && holder.source.current() != null
  }
}
