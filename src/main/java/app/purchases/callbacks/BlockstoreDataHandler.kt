/*
 * Bridges a Block Store retrieval callback to the logger helper, passing the response's data map
 * together with the wrapped store.
 */
package app.purchases.callbacks

import app.blockstore.BlockstoreStore
import app.purchases.common.AppLogger
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse

/**
 * Hands the data map of a Block Store [RetrieveBytesResponse] on to [store].
 */
class BlockstoreDataHandler(
    val store: BlockstoreStore,
) : (RetrieveBytesResponse) -> Unit {
    override fun invoke(response: RetrieveBytesResponse) {
        AppLogger.deliverBlockstoreData(store, response.blockstoreDataMap)
    }
}
