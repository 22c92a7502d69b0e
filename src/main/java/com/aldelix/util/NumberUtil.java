package com.aldelix.util;

import java.text.NumberFormat;

/**
 * Formats numbers for display.
 */
public class NumberUtil {
   /**
    * Suffix of a speed in kilobits a second.
    */
   public static final String KbitsPS_SUFFIX = "Kbps";

   /**
    * Suffix of a speed in megabits a second.
    */
   public static final String MbitsPS_SUFFIX = "Mbps";

   /**
    * Suffix of a speed in gigabits a second.
    */
   public static final String GbitsPS_SUFFIX = "Gbps";

   /**
    * Whether a fraction below one is shown with its leading zero ("0.5" rather than ".5").
    */
   public static boolean SHOW_LEADING_ZEROS = true;

   private NumberUtil() {
   }

   /**
    * @param value a whole number
    * @return the number with grouping separators, e.g. "12,345"
    */
   public static String formatInteger(final long value) {
      return NumberFormat.getIntegerInstance().format(value);
   }

   /**
    * @param fraction a fraction, e.g. 0.1234
    * @return the fraction as a percentage with one decimal digit, e.g. "12.3%"
    */
   public static String formatFractionAsPercent1DecimalDigit(final double fraction) {
      final NumberFormat format = NumberFormat.getNumberInstance();
      format.setMinimumFractionDigits(1);
      format.setMaximumFractionDigits(1);
      format.setMinimumIntegerDigits(SHOW_LEADING_ZEROS ? 1 : 0);
      return format.format(fraction * 100.0) + "%";
   }
}
