/*
 * Binary search over sorted ints, and its use to find which segment of a SegmentedByteString holds
 * a byte position.
 */
package app.bytes;

import okio.SegmentedByteString;

public final class SegmentSearchKt {
   public static final int binarySearchInts(int[] array, int value, int fromIndex, int toIndex) {
      int from = fromIndex;
      int to = toIndex - 1;

      while (from <= to) {
         int mid = from + to >>> 1;
         int midVal = array[mid];
         if (midVal < value) {
            from = mid + 1;
         } else {
            if (midVal <= value) {
               return mid;
            }

            to = mid - 1;
         }
      }

      // On a miss, returns minus the insertion point minus one; searching 3, 7, 10 for 8 returns
      // -3.
      return -from - 1;
   }

   public static final int segmentIndex(SegmentedByteString byteString, int pos) {
      // Directory entries act as cumulative segment end offsets. Searching pos + 1 and flipping a
      // miss gives the segment: with ends 4 and 10, pos 3 hits index 0 and pos 4 maps to 1.
      pos = binarySearchInts(byteString.getDirectory$okio(), pos + 1, 0, byteString.getSegments$okio().length);
      return pos < 0 ? ~pos : pos;
   }
}
