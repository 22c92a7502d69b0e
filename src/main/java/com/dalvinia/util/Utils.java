package com.dalvinia.util;

/**
 * Small general helpers.
 */
public class Utils {
   /**
    * The line separator of the platform.
    */
   public static final String EOL = System.lineSeparator();

   private Utils() {
   }

   /**
    * @return whether both are null or equal
    */
   public static boolean equal(final Object a, final Object b) {
      return a == b || (a != null && a.equals(b));
   }

   /**
    * @return the hash code of the object, 0 for null
    */
   public static int lookupHash(final Object o) {
      return o == null ? 0 : o.hashCode();
   }

   /**
    * @return the class of the object, null for null
    */
   public static Class<?> lookupClass(final Object o) {
      return o == null ? null : o.getClass();
   }

   /**
    * @return the greater of the two (a when equal); a null value counts as smaller
    */
   public static <T extends Comparable<? super T>> T max(final T a, final T b) {
      if (a == null) {
         return b;
      }
      if (b == null) {
         return a;
      }
      return a.compareTo(b) >= 0 ? a : b;
   }

   /**
    * @return the value limited to the range [min, max]
    */
   public static int bind(final int min, final int value, final int max) {
      return Math.max(min, Math.min(value, max));
   }

   /**
    * @return whether min &lt;= value &lt;= max
    */
   public static boolean checkBoundries(final int min, final int value, final int max) {
      return min <= value && value <= max;
   }

   /**
    * Compares two flags so that true sorts before false.
    */
   public static int trueFirstCompare(final boolean a, final boolean b) {
      return a == b ? 0 : (a ? -1 : 1);
   }

   /**
    * Compares two flags so that true sorts after false.
    */
   public static int trueLastCompare(final boolean a, final boolean b) {
      return a == b ? 0 : (a ? 1 : -1);
   }
}
