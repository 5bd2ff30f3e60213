/*
 * Defines a one-constant enum whose serializer is kept in a static holder built from
 * SerializerInitializer.SCREEN_MODE.
 */
package events;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

public enum ScreenMode {
    FULL_SCREEN;
    
    private static final Lazy _cachedSerializer;
    public static final ScreenModeCompanion Companion = new ScreenModeCompanion();

    static {
        // serializer is created lazily on first use
        _cachedSerializer = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, SerializerInitializer.SCREEN_MODE);
    }

    /**
     * Returns the holder, not the serializer; the companion calls getValue on it and casts the
     * result.
     */
    public static final Lazy get_cachedSerializer() {
        return _cachedSerializer;
    }

    ScreenMode() {
    }
}
