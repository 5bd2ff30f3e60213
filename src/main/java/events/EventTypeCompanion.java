package events;

import kotlinx.serialization.KSerializer;

/**
 * Returns EventType's serializer by reading the value of its shared static holder.
 */
public final class EventTypeCompanion {

    public final KSerializer serializer() {
        return (KSerializer) EventType.get_cachedSerializer().getValue();
    }
}
