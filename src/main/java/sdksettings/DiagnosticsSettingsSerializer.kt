/*
 * Converts DiagnosticsSettings to and from a structure with one optional, nullable boolean element
 * named "enabled", so the field may be missing, null or set. Decoding reads element indexes until
 * the decoder reports the end, throws on any index other than 0, and builds the settings from
 * whatever was read. Encoding writes the element when it is non-null or when the format asks for
 * defaults.
 */
package sdksettings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

object DiagnosticsSettingsSerializer : KSerializer<DiagnosticsSettings> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.revenuecat.purchases.common.sdksettings.DiagnosticsSettings") {
        element("enabled", Boolean.serializer().nullable.descriptor, isOptional = true)
    }

    @Suppress("ComplexMethod", "LongMethod")
    override fun deserialize(decoder: Decoder): DiagnosticsSettings {
        return decoder.decodeStructure(descriptor) {
            var enabled: Boolean? = null
            do {
                when (val index = decodeElementIndex(descriptor)) {
                    // If the "enabled" key appears twice, it is decoded again with the earlier
                    // value passed in as the previous one.
                    0 -> enabled = decodeNullableSerializableElement(descriptor, 0, Boolean.serializer(), enabled)
                    CompositeDecoder.DECODE_DONE -> break
                    // UnknownFieldException is internal to kotlinx.serialization: its public base class carries the same message.
                    else -> throw SerializationException("An unknown field for index $index")
                }
            } while (true)
            DiagnosticsSettings(enabled)
        }
    }

    override fun serialize(encoder: Encoder, value: DiagnosticsSettings) {
        encoder.encodeStructure(descriptor) {
            // With enabled = null and defaults not encoded, the element is left out entirely, so
            // the output has no "enabled" key.
            if (shouldEncodeElementDefault(descriptor, 0) || value.enabled != null) {
                encodeNullableSerializableElement(descriptor, 0, Boolean.serializer(), value.enabled)
            }
        }
    }
}
