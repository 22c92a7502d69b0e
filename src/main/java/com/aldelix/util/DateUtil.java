package com.aldelix.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates, times and durations for display.
 */
public class DateUtil {
   /**
    * Whether the fields of dates, times and durations are padded with leading zeros (e.g.
    * "01/05/2024 09:03:07" rather than "1/5/2024 9:03:07").
    */
   public static boolean SHOW_LEADING_ZEROS = true;

   private DateUtil() {
   }

   /**
    * @param millis a time in milliseconds since the epoch
    * @return the time and the date, e.g. "09:03:07 01/05/2024"
    */
   public static String toTimeDateString(final long millis) {
      return toTimeDateString(new Date(millis));
   }

   /**
    * @param date a date
    * @return the time and the date, e.g. "09:03:07 01/05/2024"
    */
   public static String toTimeDateString(final Date date) {
      final DateFormat format = new SimpleDateFormat(
            SHOW_LEADING_ZEROS ? "HH:mm:ss MM/dd/yyyy" : "H:mm:ss M/d/yyyy");
      return format.format(date);
   }

   /**
    * @param date a date
    * @return the date alone, in the form {@link #parseSimpleDate(String)} reads
    */
   public static String toSimpleDateString(final Date date) {
      return new SimpleDateFormat(SIMPLE_DATE_PATTERN).format(date);
   }

   /**
    * Reads a date written by {@link #toSimpleDateString(Date)}.
    *
    * @param text the date text
    * @return the date (at midnight)
    * @throws ParseException when the text is not such a date
    */
   public static Date parseSimpleDate(final String text) throws ParseException {
      final SimpleDateFormat format = new SimpleDateFormat(SIMPLE_DATE_PATTERN);
      format.setLenient(false);
      return format.parse(text.trim());
   }

   /**
    * @param millis a duration in milliseconds
    * @return the duration in seconds with two decimals, e.g. "12.35s"
    */
   public static String toSimpleSecondsString(final long millis) {
      return String.format("%.2fs", millis / 1000.0);
   }

   /**
    * Formats a duration as hours, minutes and seconds, e.g. "1:02:03.4". Hours are left out when
    * zero.
    *
    * @param millis the duration in milliseconds
    * @param decimals number of decimal digits of the seconds (0 to 3)
    * @return the formatted duration
    */
   public static String toDurationString(final long millis, final int decimals) {
      final StringBuilder builder = new StringBuilder();
      long remaining = millis;
      if (remaining < 0) {
         builder.append('-');
         remaining = -remaining;
      }
      final int digits = Math.max(0, Math.min(3, decimals));
      long scale = 1;
      for (int i = 0; i < 3 - digits; i++) {
         scale *= 10;
      }
      // rounds to the requested precision first, so 59.96s with one decimal gives 1:00.0
      final long units = Math.round(remaining / (double) scale);
      final long fraction_units = 1000 / scale;
      final long fraction = units % fraction_units;
      final long total_seconds = units / fraction_units;
      final long hours = total_seconds / 3600;
      final long minutes = (total_seconds / 60) % 60;
      final long seconds = total_seconds % 60;
      if (hours > 0) {
         builder.append(SHOW_LEADING_ZEROS ? pad(hours, 2) : Long.toString(hours)).append(':');
         builder.append(pad(minutes, 2));
      } else {
         builder.append(SHOW_LEADING_ZEROS ? pad(minutes, 2) : Long.toString(minutes));
      }
      builder.append(':').append(pad(seconds, 2));
      if (digits > 0) {
         builder.append('.').append(pad(fraction, digits));
      }
      return builder.toString();
   }

   private static String pad(final long value, final int width) {
      final StringBuilder builder = new StringBuilder(Long.toString(value));
      while (builder.length() < width) {
         builder.insert(0, '0');
      }
      return builder.toString();
   }

   private static final String SIMPLE_DATE_PATTERN = "yyyy-MM-dd";
}
