/*
 * Serializable remote configuration in which only domain and manifest are required; every other
 * field falls back to empty or null when missing from input.
 */
package app.config.sync

import kotlinx.serialization.Serializable

@Serializable
public data class RemoteConfiguration(
    public val domain: String,
    public val subdomains: List<String> = emptyList(),
    public val appUuid: String? = null,
    public val manifest: String,
    public val activeTopics: List<String> = emptyList(),
    public val prefetchBlobs: List<String> = emptyList(),
    public val topics: Map<String, Topic> = emptyMap(),
    public val stateHash: String? = null,
)
