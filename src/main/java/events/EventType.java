/*
 * Defines the two event kinds, with a serializer kept in a static holder built from
 * SerializerInitializer.EVENT_TYPE.
 */
package events;

import c7.e_2;
import c7.f_2;

public enum EventType {
    IMPRESSION,
    SURVEY_OPTION_CHOSEN;
    private static final e_2 _cachedSerializer;
    public static final EventTypeCompanion Companion = new EventTypeCompanion();

    static {
        // serializer is created lazily on first use
        _cachedSerializer = c7.a_2.c(f_2.PUBLICATION, SerializerInitializer.EVENT_TYPE);
    }

    /**
     * Returns the holder itself; EventTypeCompanion.serializer calls getValue on it and casts the
     * result.
     */
    public static final e_2 get_cachedSerializer() {
        return _cachedSerializer;
    }

    EventType() {
    }
}
