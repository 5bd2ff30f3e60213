/*
 * Serializes a SessionSnapshot as the plain map of its items, reusing the SessionItems map
 * serializer and its descriptor, so the encoded form has no wrapper around the map.
 */
package app.config.sync

import descriptors.SerialDescriptor
import encoding.Decoder
import encoding.Encoder
import serialization.KSerializer

@Suppress("UNCHECKED_CAST")
object CacheSerializer : KSerializer<SessionSnapshot> {
    override val descriptor: SerialDescriptor = SessionItems.serializer.mapDescriptor

    override fun deserialize(decoder: Decoder): SessionSnapshot {
        return SessionSnapshot(SessionItems.serializer.deserialize(decoder) as Map<String, VariableValue>)
    }

    override fun serialize(encoder: Encoder, value: SessionSnapshot) {
        SessionItems.serializer.serialize(encoder, value.items)
    }
}
