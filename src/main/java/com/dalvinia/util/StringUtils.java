package com.dalvinia.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helpers for strings. Arrays are stored in one string as their elements separated by commas; a
 * comma or a backslash inside an element is escaped with a backslash.
 */
public class StringUtils {
   /**
    * An empty array, shared.
    */
   public static final String[] EMPTY_STRING_ARRAY = new String[0];

   private static final char SEPARATOR = ',';
   private static final char ESCAPE = '\\';

   private StringUtils() {
   }

   /**
    * @return whether text starts with prefix, ignoring case
    */
   public static boolean startsWithIgnoreCase(final String text, final String prefix) {
      return text.regionMatches(true, 0, prefix, 0, prefix.length());
   }

   /**
    * Writes the elements in one string that {@link #decodeArray(String)} reads back.
    */
   public static String encodeArray(final String[] values) {
      final StringBuilder builder = new StringBuilder();
      for (int i = 0; i < values.length; i++) {
         if (i > 0) {
            builder.append(SEPARATOR);
         }
         final String value = values[i] == null ? "" : values[i];
         for (int j = 0; j < value.length(); j++) {
            final char c = value.charAt(j);
            if (c == SEPARATOR || c == ESCAPE) {
               builder.append(ESCAPE);
            }
            builder.append(c);
         }
      }
      return builder.toString();
   }

   /**
    * Reads the elements written by {@link #encodeArray(String[])}. An empty string gives an
    * empty array.
    */
   public static String[] decodeArray(final String encoded) {
      if (encoded.isEmpty()) {
         return EMPTY_STRING_ARRAY;
      }
      final List<String> values = new ArrayList<String>();
      final StringBuilder current = new StringBuilder();
      for (int i = 0; i < encoded.length(); i++) {
         final char c = encoded.charAt(i);
         if (c == ESCAPE) {
            if (++i >= encoded.length()) {
               throw new IllegalArgumentException("unterminated escape in: " + encoded);
            }
            current.append(encoded.charAt(i));
         } else if (c == SEPARATOR) {
            values.add(current.toString());
            current.setLength(0);
         } else {
            current.append(c);
         }
      }
      values.add(current.toString());
      return values.toArray(EMPTY_STRING_ARRAY);
   }

   /**
    * Writes whole numbers separated by commas.
    */
   public static String encodeIntegerArray(final int[] values) {
      final StringBuilder builder = new StringBuilder();
      for (int i = 0; i < values.length; i++) {
         if (i > 0) {
            builder.append(SEPARATOR);
         }
         builder.append(values[i]);
      }
      return builder.toString();
   }

   /**
    * Reads whole numbers separated by commas.
    *
    * @throws NumberFormatException when an element is not a whole number
    */
   public static int[] decodeIntegerArray(final String encoded) {
      final String[] parts = decodeArray(encoded.trim());
      final int[] values = new int[parts.length];
      for (int i = 0; i < parts.length; i++) {
         values[i] = Integer.parseInt(parts[i].trim());
      }
      return values;
   }

   /**
    * @return the elements separated by ", " (null gives "null")
    */
   public static String printArray(final Object[] values) {
      if (values == null) {
         return "null";
      }
      return writeWithSeparator(java.util.Arrays.asList(values), ", ");
   }

   /**
    * @return the string forms of the items separated by the separator
    */
   public static String writeWithSeparator(final Collection<?> items, final String separator) {
      final StringBuilder builder = new StringBuilder();
      boolean first = true;
      for (final Object item : items) {
         if (!first) {
            builder.append(separator);
         }
         builder.append(item);
         first = false;
      }
      return builder.toString();
   }

   /**
    * Writes a value for a reader: the elements of an array or collection are listed between
    * brackets, anything else is written with its toString.
    */
   public static String formatForHumansViaToString(final Object value) {
      if (value == null) {
         return "null";
      }
      if (value.getClass().isArray()) {
         final int length = Array.getLength(value);
         final List<Object> items = new ArrayList<Object>(length);
         for (int i = 0; i < length; i++) {
            items.add(formatForHumansViaToString(Array.get(value, i)));
         }
         return "[" + writeWithSeparator(items, ", ") + "]";
      }
      if (value instanceof Collection) {
         final List<Object> items = new ArrayList<Object>();
         for (final Object item : (Collection<?>) value) {
            items.add(formatForHumansViaToString(item));
         }
         return "[" + writeWithSeparator(items, ", ") + "]";
      }
      return value.toString();
   }
}
