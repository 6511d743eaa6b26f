/*
 * Helpers over Okio buffers: reading a text line whose newline index is already known, and
 * matching the buffered bytes against an Options trie without consuming them. selectPrefix walks
 * the buffer's circular list of segments alongside the flat int trie, and a return to the head
 * segment marks the end of data. selectPrefix$default supplies the omitted selectTruncated flag
 * and forwards the call.
 */
package app.bytes;

import java.io.EOFException;
import okio.Buffer;
import okio.Options;
import okio.Segment;
import okio._JvmPlatformKt;

public final class BufferUtilKt {
   /**
    * Lowercase hex digits as UTF-8 bytes, so a nibble value indexes its digit.
    */
   private static final byte[] hexDigits = _JvmPlatformKt.asUtf8ToByteArray("0123456789abcdef");

   public static final byte[] getHexDigits() {
      return hexDigits;
   }

   // Reads the bytes up to the newline at the given index, dropping a preceding '\r', and skips the line terminator.
   public static final String readUtf8Line(Buffer buffer, long newline) throws EOFException {
      String line;
      // The newline > 0 test keeps getByte off index -1 when the line is empty. Example: for
      // ab\r\n with newline 3, the byte at 2 is '\r', so two bytes are read and two are skipped.
      if (newline > 0L && buffer.getByte(newline - 1L) == 13) {
         line = buffer.readUtf8(newline - 1L);
         buffer.skip(2L);
         return line;
      } else {
         line = buffer.readUtf8(newline);
         buffer.skip(1L);
         return line;
      }
   }

   // Walks the options trie over the buffered bytes and returns the index of the matched option,
   // -1 when nothing matches, or -2 when selectTruncated is set and the buffer ends inside a match.
   public static final int selectPrefix(Buffer buffer, Options options, boolean selectTruncated) {
      Segment head = buffer.head;
      if (head == null) {
         return selectTruncated ? -2 : -1;
      } else {
         Segment s = head;
         byte[] data = head.data;
         int pos = head.pos;
         int limit = head.limit;
         // Each trie node starts with an opcode and a prefix index. A negative opcode means scan
         // that many bytes; a positive one means select among that many branch bytes, which are
         // followed by the same number of next steps.
         int[] trie = options.getTrie$okio();
         int prefixIndex = -1;
         int triePos = 0;

         navigateTrie:
         while (true) {
            int scanOrSelect = trie[triePos];
            int possiblePrefixIndex = trie[triePos + 1];
            triePos += 2;
            // Remembers the longest option that is a complete prefix so far; that option is
            // returned when a later byte fails to match.
            if (possiblePrefixIndex != -1) {
               prefixIndex = possiblePrefixIndex;
            }

            // A null segment means the data ran out exactly at a node boundary, so the match is
            // treated as truncated.
            if (s == null) {
               break;
            }

            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
               // Scan: the following bytes must match the trie one by one.
               int trieLimit = triePos + scanOrSelect * -1;
               while (true) {
                  nextPos = pos + 1;
                  int b = data[pos] & 0xff;
                  int nextTriePos = triePos + 1;
                  if (b != trie[triePos]) {
                     return prefixIndex;
                  }

                  boolean scanComplete = nextTriePos == trieLimit;
                  if (nextPos == limit) {
                     s = s.next;
                     nextPos = s.pos;
                     data = s.data;
                     limit = s.limit;
                     // Being back at the head means the buffer is exhausted. Mid-scan this makes
                     // the match truncated; at the end of the scan it only stops further steps.
                     if (s == head) {
                        if (!scanComplete) {
                           break navigateTrie;
                        }

                        s = null;
                     }
                  }

                  if (scanComplete) {
                     nextStep = trie[nextTriePos];
                     break;
                  }

                  pos = nextPos;
                  triePos = nextTriePos;
               }
            } else {
               // Select: pick the branch whose byte equals the next byte.
               nextPos = pos + 1;
               int b = data[pos] & 0xff;
               int selectLimit = triePos + scanOrSelect;
               while (true) {
                  if (triePos == selectLimit) {
                     return prefixIndex;
                  }

                  if (b == trie[triePos]) {
                     nextStep = trie[triePos + scanOrSelect];
                     if (nextPos == limit) {
                        s = s.next;
                        nextPos = s.pos;
                        data = s.data;
                        limit = s.limit;
                        if (s == head) {
                           s = null;
                        }
                     }

                     break;
                  }

                  triePos++;
               }
            }

            // A non-negative step is the matched option's index; a negative one is the negated
            // trie position of the next node.
            if (nextStep >= 0) {
               return nextStep;
            }

            triePos = -nextStep;
            pos = nextPos;
         }

         if (selectTruncated) {
            return -2;
         }

         return prefixIndex;
      }
   }

   public static int selectPrefix$default(Buffer buffer, Options options, boolean selectTruncated, int mask, Object marker) {
      // When bit 2 of mask is set, selectTruncated was omitted and defaults to false; marker is
      // not used.
      if ((mask & 2) != 0) {
         selectTruncated = false;
      }

      return selectPrefix(buffer, options, selectTruncated);
   }
}
