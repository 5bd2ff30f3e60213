/*
 * Serializes an optional URL through a nullable wrapper around BlockStore.INSTANCE, made by
 * EntitlementMapper.nullable. Decoding returns the wrapper's result, or null if a
 * MalformedURLException is thrown. Encoding sends a null URL to the encoder's F as an empty string
 * and passes any other URL to the wrapper.
 */
package serializers;

import java.net.MalformedURLException;
import java.net.URL;

import j8.a_2;
import l8.e_2;
import m8.c_2;
import m8.d_2;
import n8.u0_2;
import app.purchases.EntitlementMapper;
import support.DescriptorFactory;

public final class UrlSerializer implements a_2 {
    public static final UrlSerializer INSTANCE;
    public static final a_2 nullableUrlSerializer;
    public static final u0_2 descriptor;

    static {
        INSTANCE = new UrlSerializer();
        nullableUrlSerializer = EntitlementMapper.nullable(BlockStore.INSTANCE);
        descriptor = DescriptorFactory.primitive("URL?", l8.c_2.p);
    }

    @Override
    public final Object a(c_2 decoder) {
        try {
            // lets the checked MalformedURLException be caught below
            if (false) {
                throw (MalformedURLException) null;
            }
            // A null result from the wrapper passes this cast unchanged.
            return (URL) nullableUrlSerializer.a(decoder);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public final void e(d_2 encoder, Object value) {
        URL url = (URL) value;
        if (url == null) {
            // Null never reaches the wrapper, so the wrapper only encodes non-null URLs.
            encoder.F("");
        } else {
            nullableUrlSerializer.e(encoder, url);
        }
    }

    @Override
    public final e_2 d() {
        return descriptor;
    }
}
