/*
 * Holds one shared Gson instance with a byte[] adapter that writes each byte as a JSON number and
 * reads such arrays back. Callers serialize through JsonConfig.gson, so byte arrays round-trip in
 * the same form.
 */
package app;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonConfig {
    /** Reads and writes byte arrays as JSON arrays of numbers, the form the server uses. */
    private static final class ByteArrayAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
        @Override public byte[] deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            if(json == null) return null;
            // The cast throws ClassCastException for any element that is not an array, such as a
            // string or an object.
            com.google.gson.JsonArray array = (com.google.gson.JsonArray) json;
            final int length = array.size();
            final byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                // getAsByte narrows each number instead of failing, e.g. 200 becomes -56.
                bytes[i] = array.get(i).getAsByte();
            }
            return bytes;
        }

        @Override public JsonElement serialize(byte[] src, Type type, JsonSerializationContext context) {
            // The same form that deserialize reads back.
            final com.google.gson.JsonArray array = new com.google.gson.JsonArray();
            for (byte b : src) {
                // Bytes are signed, so 0xFF is written as -1.
                array.add(b);
            }
            return array;
        }
    }

    public static final com.google.gson.Gson gson =
            (new com.google.gson.GsonBuilder().registerTypeAdapter(byte[].class, new ByteArrayAdapter()).create());
}
