/*
 * Checks DiagnosticsSettingsSerializer through Json and through a minimal decoder. Enabled decodes
 * from true, false, null or an absent key. An element index the descriptor lacks throws
 * SerializationException. A null enabled is left out when encoding.
 */
package sdksettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import kotlinx.serialization.SerializationException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.AbstractDecoder;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.modules.SerializersModule;
import kotlinx.serialization.modules.SerializersModuleKt;

import org.junit.Test;

public class DiagnosticsSettingsSerializerTest {
    /**
     * INSTANCE is the Kotlin object's single instance as seen from Java.
     */
    private static final DiagnosticsSettingsSerializer SERIALIZER = DiagnosticsSettingsSerializer.INSTANCE;

    /**
     * Decodes with the default Json configuration and returns the nullable Boolean. Both an
     * explicit null and a missing key give null.
     */
    private static Boolean enabled(String json) {
        return Json.Default.decodeFromString(SERIALIZER, json).getEnabled();
    }

    @Test
    public void decodesEnabledSetNullOrAbsent() {
        assertEquals(true, enabled("{\"enabled\":true}"));
        assertEquals(false, enabled("{\"enabled\":false}"));
        assertNull(enabled("{\"enabled\":null}"));
        assertNull(enabled("{}"));
    }

    @Test
    public void anUnknownElementIndexThrows() {
        // A format that reports an element the descriptor does not have, then the end.
        var decoder = new AbstractDecoder() {
            // Counts the calls to decodeElementIndex: the first returns index 1, and every later
            // one returns DECODE_DONE.
            private int calls;

            @Override
            public int decodeElementIndex(SerialDescriptor descriptor) {
                // Index 1 is an element the descriptor does not have, so deserialize must throw on
                // it rather than skip it and finish at DECODE_DONE.
                return calls++ == 0 ? 1 : CompositeDecoder.DECODE_DONE;
            }

            @Override
            public SerializersModule getSerializersModule() {
                // AbstractDecoder needs a serializers module, and the empty one is enough for this
                // decoder.
                return SerializersModuleKt.getEmptySerializersModule();
            }
        };

        assertThrows(SerializationException.class, () -> SERIALIZER.deserialize(decoder));
    }

    @Test
    public void aNullEnabledIsLeftOutWhenEncoding() {
        // A null enabled encodes as an empty object rather than {"enabled":null}, while true is
        // written out.
        assertEquals("{}", Json.Default.encodeToString(SERIALIZER, new DiagnosticsSettings(null)));
        assertEquals("{\"enabled\":true}", Json.Default.encodeToString(SERIALIZER, new DiagnosticsSettings(true)));
    }
}
