/*
 * Groups request entries under one ref, with a priority and a timestamp that can be changed in
 * place.
 */
package app.config.sync

internal class RefEntry(val ref: String, var priority: EntryPriority, var timestamp: Long) {
    /**
     * Starts empty, and each RefEntry owns its own mutable list.
     */
    val entries = mutableListOf<RemoteConfigRequestEntry>()
}
