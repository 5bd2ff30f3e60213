/*
 * Decorates a purchase callback. Each completion or error is first recorded through
 * PurchasesState.recordSyncResult with the transaction source and start date, then forwarded
 * unchanged to next. Success records the customer's details with no error, and failure records the
 * error with no details.
 */
package app.deferred

import callbacks.PurchaseCallback
import transactions.AmazonStoreTransaction
import transactions.Purchasable
import java.util.Date

class SyncResultCallback(
    @JvmField val owner: PurchasesState,
    @JvmField val transactionSource: Purchasable,
    @JvmField val date: Date,
    @JvmField val next: PurchaseResultCallback,
) : PurchaseCallback {

    override fun onCompleted(storeTransaction: AmazonStoreTransaction, customerInfo: CustomerProfile) {
        val details = customerInfo.payload.details
        PurchasesState.recordSyncResult(owner, transactionSource, null, date, details)
        next.onCompleted(storeTransaction, customerInfo)
    }

    override fun onError(error: PurchasesError, cancelled: Boolean) {
        val date = this.date
        PurchasesState.recordSyncResult(owner, transactionSource, error, date, null)
        next.onError(error, cancelled)
    }
}
