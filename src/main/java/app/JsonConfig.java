package app;

import V0.i_2;
import V0.j_2;
import V0.k_2;
import V0.p_2;
import V0.q_2;
import V0.r_2;

import android.util.Base64;

import java.lang.reflect.Type;

public class JsonConfig {
    /** Reads byte arrays from JSON arrays and writes them as Base64 strings. */
    private static final class ByteArrayAdapter implements r_2<byte[]>, j_2<byte[]> {
        @Override public byte[] a(k_2 json, Type type, i_2 context) {
            // A missing value gives null. Any other value must be a JSON array, or the cast fails.
            if(json == null) return null;
            V0.h_2 array = (V0.h_2) json;
            final int length = array.size();
            final byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = array.j(i).a();
            }
            return bytes;
        }

        @Override public k_2 b(byte[] src, Type type, q_2 context) {
            // NO_WRAP writes one string with no line breaks, while reading expects an array.
            final String base64Bytes = Base64.encodeToString(src, Base64.NO_WRAP);
            return new p_2(base64Bytes);
        }
    }

    public static final V0.e_2 gson =
            (new V0.f_2().c(byte[].class, new ByteArrayAdapter()).b());
}
