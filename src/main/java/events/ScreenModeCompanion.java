/*
 * Returns ScreenMode's serializer by reading the value of its shared static holder.
 */
package events;

import kotlinx.serialization.KSerializer;

public final class ScreenModeCompanion {

    public final KSerializer serializer() {
        return (KSerializer) ScreenMode.get_cachedSerializer().getValue();
    }
}
