/*
 * Returns ScreenMode's serializer by reading the value of its shared static holder.
 */
package events;

public final class ScreenModeCompanion {

    public final j8.a_2 serializer() {
        return (j8.a_2) ScreenMode.get_cachedSerializer().getValue();
    }
}
