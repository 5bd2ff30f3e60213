/*
 * Defines a one-constant enum whose serializer is kept in a static holder built from
 * SerializerInitializer.SCREEN_MODE.
 */
package events;

import c7.e_2;
import c7.f_2;

public enum ScreenMode {
    FULL_SCREEN;
    
    private static final e_2 _cachedSerializer;
    public static final ScreenModeCompanion Companion = new ScreenModeCompanion();

    static {
        // serializer is created lazily on first use
        _cachedSerializer = c7.a_2.c(f_2.PUBLICATION, SerializerInitializer.SCREEN_MODE);
    }

    /**
     * Returns the holder, not the serializer; the companion calls getValue on it and casts the
     * result.
     */
    public static final e_2 get_cachedSerializer() {
        return _cachedSerializer;
    }

    ScreenMode() {
    }
}
