/*
 * Counts how many UTF-16 chars the first code points of a UTF-8 byte array take, and converts
 * single hex digit chars to their values. countUtf16Units walks the bytes once, classifying each
 * lead byte as a one-, two-, three- or four-byte form. It checks continuation bytes and rejects
 * overlong forms, surrogates, out-of-range values and control characters other than line feed and
 * carriage return, returning -1. writeToBuffer writes a slice of a ByteString's bytes into a
 * Buffer.
 */
package app.bytes;

import okio.Buffer;
import okio.ByteString;

public final class Utf8Kt {
   private static final char[] hexDigitChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

   public static final int utf8PrefixLengthInUtf16(byte[] bytes, int maxLength) {
      return countUtf16Units(bytes, maxLength);
   }

   public static final int hexDigitValue(char c) {
      return parseHexDigit(c);
   }

   // Counts the UTF-16 chars of the first maxLength code points; -1 on a malformed sequence
   // or a control character other than '\n' and '\r'.
   private static final int countUtf16Units(byte[] bytes, int maxLength) {
      int length = bytes.length;
      int index = 0;
      int utf16Count = 0;
      int codePointCount = 0;

      while (index < length) {
         byte b0 = bytes[index];
         // Non-negative bytes are ASCII and take one UTF-16 char each.
         if (b0 >= 0) {
            int nextCount = codePointCount + 1;
            // The limit is checked before the next code point is validated, so a bad byte right
            // after the first maxLength code points still yields a count. Example: 'a' followed by
            // byte 1 with maxLength 1 returns 1, not -1.
            if (codePointCount == maxLength) {
               return utf16Count;
            }

            if (b0 != 10 && b0 != 13 && (b0 >= 0 && 31 >= b0 || 127 <= b0 && 159 >= b0) || b0 == 65533) {
               return -1;
            }

            utf16Count += b0 < 65536 ? 1 : 2;
            ++index;

            // Consume the following single-byte code points in one go.
            while (true) {
               codePointCount = nextCount;
               if (index >= length) {
                  break;
               }

               byte b1 = bytes[index];
               if (b1 < 0) {
                  break;
               }

               ++index;
               nextCount = codePointCount + 1;
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               if (b1 != 10 && b1 != 13 && (b1 >= 0 && 31 >= b1 || 127 <= b1 && 159 >= b1) || b1 == 65533) {
                  return -1;
               }

               utf16Count += b1 < 65536 ? 1 : 2;
            }
            continue;
         }

         // Only a lead byte of the form 110xxxxx gives -2 when shifted right by 5, starting a
         // two-byte sequence.
         if (b0 >> 5 == -2) {
            int index1 = index + 1;
            if (length <= index1) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            byte b1 = bytes[index1];
            if ((b1 & 0xc0) == 128) {
               // The XOR drops the tag bits of both bytes: bytes C3 A9 give code point E9, which
               // is one UTF-16 char.
               int codePoint = b0 << 6 ^ (b1 ^ 0xf80);
               // Values below 128 written in two bytes are overlong and rejected.
               if (codePoint < 128) {
                  if (codePointCount == maxLength) {
                     return utf16Count;
                  }

                  return -1;
               }

               int nextCount = codePointCount + 1;
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && 31 >= codePoint || 127 <= codePoint && 159 >= codePoint) || codePoint == 65533) {
                  return -1;
               }

               utf16Count += codePoint < 65536 ? 1 : 2;
               index += 2;
               codePointCount = nextCount;
               continue;
            }

            if (codePointCount == maxLength) {
               return utf16Count;
            }

            return -1;
         }

         int nextCount;
         if (b0 >> 4 == -2) {
            int index2 = index + 2;
            if (length <= index2) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            byte b1 = bytes[index + 1];
            if ((b1 & 0xc0) != 128) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            byte b2 = bytes[index2];
            if ((b2 & 0xc0) != 128) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            int codePoint = b0 << 12 ^ (b2 ^ 0xfffe1f80 ^ b1 << 6);
            // Below 2048 a three-byte form is overlong; 55296 to 57343 are surrogate code points,
            // which UTF-8 may not encode.
            if (codePoint < 2048) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            if (55296 <= codePoint && 57343 >= codePoint) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            nextCount = codePointCount + 1;
            if (codePointCount == maxLength) {
               return utf16Count;
            }

            if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && 31 >= codePoint || 127 <= codePoint && 159 >= codePoint) || codePoint == 65533) {
               return -1;
            }

            utf16Count += codePoint < 65536 ? 1 : 2;
            index += 3;
         } else {
            if (b0 >> 3 != -2) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            int index3 = index + 3;
            if (length <= index3) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            byte b1 = bytes[index + 1];
            if ((b1 & 0xc0) != 128) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            byte b2 = bytes[index + 2];
            if ((b2 & 0xc0) != 128) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            byte b3 = bytes[index3];
            if ((b3 & 0xc0) != 128) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            int codePoint = b0 << 18 ^ (b3 ^ 0x381f80 ^ b2 << 6 ^ b1 << 12);
            // Four-byte forms must encode values of at least 65536 and at most 1114111, the
            // Unicode maximum.
            if (codePoint > 1114111) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            if (55296 <= codePoint && 57343 >= codePoint) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            if (codePoint < 65536) {
               if (codePointCount == maxLength) {
                  return utf16Count;
               }

               return -1;
            }

            nextCount = codePointCount + 1;
            if (codePointCount == maxLength) {
               return utf16Count;
            }

            if (codePoint != 10 && codePoint != 13 && (codePoint >= 0 && 31 >= codePoint || 127 <= codePoint && 159 >= codePoint) || codePoint == 65533) {
               return -1;
            }

            // Only code points of 65536 and above reach here, so each adds two chars, a surrogate
            // pair.
            utf16Count += codePoint < 65536 ? 1 : 2;
            index += 4;
         }

         codePointCount = nextCount;
      }

      return utf16Count;
   }

   /**
    * Writes byteCount bytes of the byte string's data, starting at offset, into buffer.
    */
   public static final void writeToBuffer(ByteString byteString, Buffer buffer, int offset, int byteCount) {
      buffer.write(byteString.getData$okio(), offset, byteCount);
   }

   private static final int parseHexDigit(char c) {
      int value;
      // Example: 'c' gives 99 - 97 + 10 = 12 and 'F' gives 15; any other char throws
      // IllegalArgumentException.
      if ('0' <= c && '9' >= c) {
         value = c - 48;
      } else if ('a' <= c && 'f' >= c) {
         value = c - 97 + 10;
      } else {
         if ('A' > c || 'F' < c) {
            throw new IllegalArgumentException("Unexpected hex digit: " + c);
         }

         value = c - 65 + 10;
      }

      return value;
   }

   public static final char[] getHexDigitChars() {
      return hexDigitChars;
   }
}
