/*
 * Holds the diagnostics flag, which is null when the setting was absent or null.
 */
package sdksettings

import kotlinx.serialization.Serializable

@Serializable(with = DiagnosticsSettingsSerializer::class)
data class DiagnosticsSettings(
    val enabled: Boolean? = null,
)
