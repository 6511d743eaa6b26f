package app.io;

/** Bytes kept in several arrays; directory[i] is the end offset of segments[i] in the whole. */
public final class SegmentedByteString {
    private final byte[][] segments;
    private final int[] directory;

    public SegmentedByteString(byte[][] segments, int[] directory) {
        this.segments = segments;
        this.directory = directory;
    }

    public byte[][] getSegments() {
        return segments;
    }

    public int[] getDirectory() {
        return directory;
    }
}
