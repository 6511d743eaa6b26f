/*
 * Exercises the Utf8Kt helpers: counting the UTF-16 chars of a code point prefix, reading hex
 * digit values and writing a byte range into a buffer.
 */
package app.bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import okio.Buffer;
import okio.ByteString;
import org.junit.Test;

public class Utf8KtTest {
    @Test
    public void utf8Helpers() throws EOFException {
        // 1-, 2-, 3- and 4-byte code points; the last one takes two UTF-16 chars.
        byte[] bytes = "a\u00e9\u20ac\ud83d\ude00b".getBytes(StandardCharsets.UTF_8);
        // The limit counts code points. a, é, € and the emoji give 1 + 1 + 1 + 2 = 5 UTF-16 chars.
        assertEquals(5, Utf8Kt.utf8PrefixLengthInUtf16(bytes, 4));
        // A limit past the end counts all six chars.
        assertEquals(6, Utf8Kt.utf8PrefixLengthInUtf16(bytes, 99));
        // A tab in the input makes the result -1.
        assertEquals(-1, Utf8Kt.utf8PrefixLengthInUtf16(new byte[]{'a', '\t'}, 99));
        // A limit of 1 stops before the cut-off two-byte sequence, so the count is 1.
        assertEquals(1, Utf8Kt.utf8PrefixLengthInUtf16(new byte[]{'a', (byte) 0xc3}, 1));
        // When the limit lets the count reach it, the incomplete sequence gives -1.
        assertEquals(-1, Utf8Kt.utf8PrefixLengthInUtf16(new byte[]{'a', (byte) 0xc3}, 99));

        assertEquals(7, Utf8Kt.hexDigitValue('7'));
        assertEquals(11, Utf8Kt.hexDigitValue('b'));
        assertEquals(11, Utf8Kt.hexDigitValue('B'));
        // Any character outside 0-9, a-f and A-F throws.
        assertThrows(IllegalArgumentException.class, () -> Utf8Kt.hexDigitValue('g'));

        Buffer buffer = new Buffer();
        // Offset 1 and count 3 of "hello" write "ell".
        Utf8Kt.writeToBuffer(ByteString.encodeUtf8("hello"), buffer, 1, 3);
        assertEquals("ell", buffer.readUtf8());
    }
}
