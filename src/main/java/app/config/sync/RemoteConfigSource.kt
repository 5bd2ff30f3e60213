/*
 * Value type for one source, made of endpoint URL, priority and weight, and compared by value.
 */
package app.config.sync

internal data class RemoteConfigSource(
    val url: String,
    val priority: Int,
    val weight: Int,
)
