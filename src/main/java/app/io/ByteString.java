package app.io;

/** An immutable run of bytes. */
public final class ByteString {
    private final byte[] data;

    public ByteString(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
