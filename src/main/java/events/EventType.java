/*
 * Defines the two event kinds, with a serializer kept in a static holder built from
 * SerializerInitializer.EVENT_TYPE.
 */
package events;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public enum EventType {
    IMPRESSION,
    SURVEY_OPTION_CHOSEN;
    private static final Lazy _cachedSerializer;
    public static final EventTypeCompanion Companion = new EventTypeCompanion();

    static {
        // serializer is created lazily on first use
        _cachedSerializer = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, SerializerInitializer.EVENT_TYPE);
    }

    /**
     * Returns the holder itself; EventTypeCompanion.serializer calls getValue on it and casts the
     * result.
     */
    public static final Lazy get_cachedSerializer() {
        return _cachedSerializer;
    }

    EventType() {
    }
}
