/*
 * Pairs an optional blob reference with a prefetch flag and metadata.
 */
package app.config.sync

import app.support2.x_2

public data class ConfigItem(
    public val blobRef: String?,
    public val prefetch: Boolean,
    public val metadata: x_2,
) {
    public companion object
}
