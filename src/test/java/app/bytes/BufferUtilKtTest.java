/*
 * Checks BufferUtilKt's line reading and prefix selection on Okio buffers whose text crosses a
 * segment boundary, using spanning to place the text there.
 */
package app.bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.EOFException;
import okio.Buffer;
import okio.ByteString;
import okio.Options;
import org.junit.Test;

public class BufferUtilKtTest {
    // "abc" -> 0, "abd" -> 1, "ab" -> 2: scan 'a','b', then select 'c' or 'd' with "ab" as the prefix there.
    private static final Options OPTIONS = Options.of(
            ByteString.encodeUtf8("abc"), ByteString.encodeUtf8("abd"), ByteString.encodeUtf8("ab"));

    // The text starts on the last byte of the first segment and runs on into the second.
    private static Buffer spanning(String text) throws EOFException {
        Buffer buffer = new Buffer();
        // 8191 is one byte less than Okio's 8192-byte segment size. After the skip, the first text
        // byte is therefore the last byte of the head segment.
        byte[] pad = new byte[8191];
        buffer.write(pad);
        buffer.writeUtf8(text);
        buffer.skip(pad.length);
        return buffer;
    }

    @Test
    public void readUtf8LineAcrossSegments() throws EOFException {
        Buffer buffer = spanning("ab\r\nc\n\n");
        // The second argument is the index of the '\n'. In "ab\r\n" that index is 3, and the '\r'
        // before it is dropped from the line.
        assertEquals("ab", BufferUtilKt.readUtf8Line(buffer, 3));
        assertEquals("c", BufferUtilKt.readUtf8Line(buffer, 1));
        // A bare '\n' at index 0 yields an empty line.
        assertEquals("", BufferUtilKt.readUtf8Line(buffer, 0));
        // Every byte has been read, so the buffer holds no segments.
        assertNull(buffer.head);
    }

    @Test
    public void selectPrefixAcrossSegments() throws EOFException {
        assertEquals(1, BufferUtilKt.selectPrefix(spanning("abdx"), OPTIONS, false));
        // "abx" matches neither three-byte option, so the shorter "ab" wins with 2.
        assertEquals(2, BufferUtilKt.selectPrefix(spanning("abx"), OPTIONS, false));
        // -1 means no option begins with "ax".
        assertEquals(-1, BufferUtilKt.selectPrefix(spanning("ax"), OPTIONS, true));
        // With the flag true, input that ends where "abc" or "abd" could still follow gives -2
        // instead of settling on "ab".
        assertEquals(-2, BufferUtilKt.selectPrefix(spanning("ab"), OPTIONS, true));
        // The same input through selectPrefix$default with 2 and null gives 2, as the calls with
        // false do.
        assertEquals(2, BufferUtilKt.selectPrefix$default(spanning("ab"), OPTIONS, true, 2, null));
        assertEquals(-1, BufferUtilKt.selectPrefix(spanning("a"), OPTIONS, false));
        // An empty buffer with the flag true also gives -2.
        assertEquals(-2, BufferUtilKt.selectPrefix(new Buffer(), OPTIONS, true));
    }
}
