/*
 * Pairs an operation result with whether unsynced purchases existed before it.
 */
package app.deferred

import results.OperationResult

data class CustomerInfoDataResult(
    @JvmField val result: OperationResult,
    @JvmField val hadUnsyncedPurchasesBefore: Boolean?,
)
