/*
 * Wire model for remote config, decoded with kotlinx.serialization using snake_case keys. Only
 * domain and manifest are required. Missing lists and topics decode to empty, and appUuid and
 * stateHash decode to null. Here topics map names to plain strings.
 */
package app.config.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.revenuecat.purchases.common.remoteconfig.RemoteConfiguration")
public data class RemoteConfiguration(
    @SerialName("domain")
    val domain: String,

    @SerialName("subdomains")
    val subdomains: List<String> = listOf(),

    @SerialName("app_uuid")
    val appUuid: String? = null,

    @SerialName("manifest")
    val manifest: String,

    @SerialName("active_topics")
    val activeTopics: List<String> = listOf(),
    @SerialName("prefetch_blobs")
    val prefetchBlobs: List<String> = listOf(),
    @SerialName("topics")
    val topics: Map<String, String> = mapOf(),

    @SerialName("state_hash")
    val stateHash: String? = null,

)
