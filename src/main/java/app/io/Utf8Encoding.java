package app.io;

import java.nio.charset.StandardCharsets;

public final class Utf8Encoding {
    private Utf8Encoding() {
    }

    public static byte[] encode(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
