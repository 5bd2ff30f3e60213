package events;

/**
 * Returns EventType's serializer by reading the value of its shared static holder.
 */
public final class EventTypeCompanion {

    public final j8.a_2 serializer() {
        return (j8.a_2) EventType.get_cachedSerializer().getValue();
    }
}
