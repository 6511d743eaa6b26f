package app.io;

/** A piece of a Buffer: bytes data[pos..limit) in a ring of segments. */
public final class Segment {
    static final int SIZE = 8192;

    public final byte[] data = new byte[SIZE];
    public int pos;
    public int limit;
    public Segment next;
    public Segment prev;
}
