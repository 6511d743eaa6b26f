package app.bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.io.Buffer;
import app.io.Options;
import app.io.Utf8Encoding;
import org.junit.Test;

public class BufferUtilKtTest {
    // "ab" -> 2, "abc" -> 0, "abd" -> 1: scan 'a','b', then select 'c' or 'd' with "ab" as the prefix there.
    private static final Options OPTIONS = new Options(new int[]{-2, -1, 'a', 'b', -5, 2, 2, 'c', 'd', 0, 1});

    // The text starts on the last byte of the first segment and runs on into the second.
    private static Buffer spanning(String text) {
        Buffer buffer = new Buffer();
        byte[] pad = new byte[8191];
        byte[] bytes = Utf8Encoding.encode(text);
        buffer.write(pad, 0, pad.length);
        buffer.write(bytes, 0, bytes.length);
        buffer.skip(pad.length);
        return buffer;
    }

    @Test
    public void readUtf8LineAcrossSegments() {
        Buffer buffer = spanning("ab\r\nc\n\n");
        assertEquals("ab", BufferUtilKt.readUtf8Line(buffer, 3));
        assertEquals("c", BufferUtilKt.readUtf8Line(buffer, 1));
        assertEquals("", BufferUtilKt.readUtf8Line(buffer, 0));
        assertNull(buffer.head);
    }

    @Test
    public void selectPrefixAcrossSegments() {
        assertEquals(1, BufferUtilKt.selectPrefix(spanning("abdx"), OPTIONS, false));
        assertEquals(2, BufferUtilKt.selectPrefix(spanning("abx"), OPTIONS, false));
        assertEquals(-1, BufferUtilKt.selectPrefix(spanning("ax"), OPTIONS, true));
        assertEquals(-2, BufferUtilKt.selectPrefix(spanning("ab"), OPTIONS, true));
        assertEquals(2, BufferUtilKt.selectPrefix$default(spanning("ab"), OPTIONS, true, 2, null));
        assertEquals(-1, BufferUtilKt.selectPrefix(spanning("a"), OPTIONS, false));
        assertEquals(-2, BufferUtilKt.selectPrefix(new Buffer(), OPTIONS, true));
    }
}
