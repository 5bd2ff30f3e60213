/*
 * Serializable snapshot of the remote config that a refresh keeps. Its list and map fields default
 * to empty, and the refresh time is optional.
 */
package app.config.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedRemoteConfigState(
    val domain: String,
    val manifest: String,
    val activeTopics: List<String> = listOf(),
    val prefetchBlobs: List<String> = listOf(),
    val topics: Map<String, RemoteConfigTopic> = mapOf(),
    val lastRefreshTime: Long? = null,
) {

    /**
     * Returns a copy with only the refresh time replaced; passing null clears it, and the receiver
     * is left unchanged.
     */
    fun copyWithRefreshTime(refreshTime: Long?): PersistedRemoteConfigState =
        copy(lastRefreshTime = refreshTime)
}
