/*
 * Checks the binary search over cumulative segment end offsets, and how segmentIndex maps a byte
 * position to its segment.
 */
package app.bytes;

import static org.junit.Assert.assertEquals;

import okio.SegmentedByteString;
import org.junit.Test;

public class SegmentSearchKtTest {
    @Test
    public void findsSegmentOfPosition() {
        // These are cumulative ends: segment 0 holds positions 0 to 2, segment 1 holds 3 to 6 and
        // segment 2 holds 7 to 8.
        int[] ends = {3, 7, 9};
        assertEquals(1, SegmentSearchKt.binarySearchInts(ends, 7, 0, 3));
        // 9 is not among the first two entries. Its insertion point is 2, which is returned as -2
        // - 1 = -3.
        assertEquals(-3, SegmentSearchKt.binarySearchInts(ends, 9, 0, 2));

        byte[][] segments = {{'a', 'b', 'c'}, {'d', 'e', 'f', 'g'}, {'h', 'i'}};
        SegmentedByteString bytes = new SegmentedByteString(segments, ends);
        assertEquals(0, SegmentSearchKt.segmentIndex(bytes, 2));
        // Position 3 equals the first end, so it belongs to the next segment.
        assertEquals(1, SegmentSearchKt.segmentIndex(bytes, 3));
        assertEquals(2, SegmentSearchKt.segmentIndex(bytes, 8));
    }
}
