package com.aldelix.util;

/**
 * Helpers for byte arrays holding (mostly ASCII) text.
 */
public class ByteArrayUtils {
   /**
    * An empty array, shared.
    */
   public static final byte[] EMPTY_DATA = new byte[0];

   private ByteArrayUtils() {
   }

   /**
    * @return a copy of the whole array
    */
   public static byte[] copy(final byte[] data) {
      return copy(data, 0, data.length);
   }

   /**
    * @return a copy of the first length bytes of the array
    */
   public static byte[] copy(final byte[] data, final int length) {
      return copy(data, 0, length);
   }

   /**
    * @return a copy of length bytes of the array from start
    */
   public static byte[] copy(final byte[] data, final int start, final int length) {
      final byte[] result = new byte[length];
      System.arraycopy(data, start, result, 0, length);
      return result;
   }

   /**
    * @return whether both arrays hold the same bytes (two nulls are equal)
    */
   public static boolean equals(final byte[] data1, final byte[] data2) {
      if (data1 == data2) {
         return true;
      }
      if (data1 == null || data2 == null) {
         return false;
      }
      return equals(data1, 0, data1.length, data2, 0, data2.length);
   }

   /**
    * @return whether the two ranges hold the same bytes
    */
   public static boolean equals(final byte[] data1, final int start1, final int length1,
         final byte[] data2, final int start2, final int length2) {
      if (length1 != length2) {
         return false;
      }
      for (int i = 0; i < length1; i++) {
         if (data1[start1 + i] != data2[start2 + i]) {
            return false;
         }
      }
      return true;
   }

   /**
    * @return whether the range [start, start+length) of data holds exactly the bytes of other
    */
   public static boolean equalsSubarray(final byte[] data, final int start, final int length,
         final byte[] other) {
      return equals(data, start, length, other, 0, other.length);
   }

   /**
    * Finds the first place of a byte pattern in a range of an array.
    *
    * @param data the array searched
    * @param start the first index searched
    * @param length the number of bytes searched
    * @param pattern the bytes looked for
    * @return the index in data where the pattern starts, or -1 when not found
    */
   public static int findSubarray(final byte[] data, final int start, final int length,
         final byte[] pattern) {
      final int last = start + length - pattern.length;
      outer: for (int i = start; i <= last; i++) {
         for (int j = 0; j < pattern.length; j++) {
            if (data[i + j] != pattern[j]) {
               continue outer;
            }
         }
         return i;
      }
      return -1;
   }

   /**
    * Replaces length bytes of data at index with the replacement. When the replacement has the
    * same length, data itself is changed and returned; otherwise a new array is returned.
    */
   public static byte[] replace(final byte[] data, final int index, final int length,
         final byte[] replacement) {
      if (replacement.length == length) {
         System.arraycopy(replacement, 0, data, index, length);
         return data;
      }
      final byte[] result = new byte[data.length - length + replacement.length];
      System.arraycopy(data, 0, result, 0, index);
      System.arraycopy(replacement, 0, result, index, replacement.length);
      System.arraycopy(data, index + length, result, index + replacement.length,
            data.length - index - length);
      return result;
   }

   /**
    * @return whether data starts with the prefix
    */
   public static boolean startsWith(final byte[] data, final byte[] prefix) {
      return data.length >= prefix.length && equals(data, 0, prefix.length, prefix, 0, prefix.length);
   }

   /**
    * @return whether the bytes of data from start begin with the prefix, ignoring the case of
    *         ASCII letters
    */
   public static boolean startsWithIgnoreCase(final byte[] data, final int start, final byte[] prefix) {
      if (data.length - start < prefix.length) {
         return false;
      }
      for (int i = 0; i < prefix.length; i++) {
         if (toLower(data[start + i]) != toLower(prefix[i])) {
            return false;
         }
      }
      return true;
   }

   private static byte toLower(final byte b) {
      return (b >= 'A' && b <= 'Z') ? (byte) (b + ('a' - 'A')) : b;
   }
}
