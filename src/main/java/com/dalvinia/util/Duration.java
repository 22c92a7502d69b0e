package com.dalvinia.util;

import java.io.Serializable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A length of time kept as a whole number of a unit, e.g. 5 seconds or 2 minutes. Its persistent
 * form is the number and the unit name, e.g. "2 MINUTES".
 */
public class Duration implements Serializable, Comparable<Duration> {
   private static final long serialVersionUID = 1L;

   /**
    * Units of a duration, from the smallest.
    */
   public enum Unit {
      MILLISECONDS(1L, "ms", TimeUnit.MILLISECONDS),
      SECONDS(1000L, "s", TimeUnit.SECONDS),
      MINUTES(60L * 1000L, "min", TimeUnit.MINUTES),
      HOURS(60L * 60L * 1000L, "h", TimeUnit.HOURS);

      Unit(final long millis, final String abbreviation, final TimeUnit time_unit) {
         _millis = millis;
         _abbreviation = abbreviation;
         _time_unit = time_unit;
      }

      /**
       * @return the number of milliseconds in one of this unit
       */
      public long getMilliSeconds() {
         return _millis;
      }

      /**
       * @return the short name of the unit, e.g. "s"
       */
      public String abbreviatedString() {
         return _abbreviation;
      }

      /**
       * @return the matching {@link TimeUnit}
       */
      public TimeUnit toTimeUnit() {
         return _time_unit;
      }

      private final long _millis;
      private final String _abbreviation;
      private final TimeUnit _time_unit;
   }

   /**
    * No time at all.
    */
   public static final Duration NO_DELAY = new Duration(0, Unit.MILLISECONDS);

   /**
    * 9999 hours, used as "practically unlimited".
    */
   public static final Duration HOURS_9999 = new Duration(9999, Unit.HOURS);

   /**
    * The number of units.
    */
   public final long value;

   /**
    * The unit of the value.
    */
   public final Unit units;

   public Duration(final long value, final Unit units) {
      if (units == null) {
         throw new IllegalArgumentException("no unit");
      }
      this.value = value;
      this.units = units;
   }

   /**
    * Copies a duration.
    */
   public Duration(final Duration other) {
      this(other.value, other.units);
   }

   /**
    * @return the length in milliseconds
    */
   public long toMilliSeconds() {
      return value * units.getMilliSeconds();
   }

   /**
    * @return the length in the given unit (rounded down)
    */
   public long getValue(final TimeUnit unit) {
      return unit.convert(value, units.toTimeUnit());
   }

   /**
    * @return the persistent form, e.g. "2 MINUTES"
    */
   public String toPersistantString() {
      return value + " " + units.name();
   }

   /**
    * Reads the persistent form written by {@link #toPersistantString()}; the unit name may be in
    * any case.
    *
    * @throws IllegalArgumentException when the text is not such a form
    */
   public static Duration parsePersistantString(final String text) {
      if (text == null) {
         throw new IllegalArgumentException("no duration text");
      }
      final String[] parts = text.trim().split("\\s+");
      if (parts.length != 2) {
         throw new IllegalArgumentException("not a duration: " + text);
      }
      final long value;
      try {
         value = Long.parseLong(parts[0]);
      } catch (final NumberFormatException e) {
         throw new IllegalArgumentException("not a duration: " + text, e);
      }
      return new Duration(value, Unit.valueOf(parts[1].toUpperCase(Locale.ROOT)));
   }

   /**
    * Expresses the length in the largest unit that holds it exactly, e.g. 120 seconds as 2
    * minutes.
    */
   public static Duration scaleToDuration(final long value, final Unit units) {
      final long millis = value * units.getMilliSeconds();
      final Unit[] all = Unit.values();
      for (int i = all.length - 1; i >= 0; i--) {
         if (millis % all[i].getMilliSeconds() == 0) {
            return new Duration(millis / all[i].getMilliSeconds(), all[i]);
         }
      }
      return new Duration(millis, Unit.MILLISECONDS);
   }

   /**
    * @return the length in the largest unit that holds it exactly
    */
   public static Duration millisecondsToDuration(final long millis) {
      return scaleToDuration(millis, Unit.MILLISECONDS);
   }

   @Override
   public int compareTo(final Duration other) {
      return Long.compare(toMilliSeconds(), other.toMilliSeconds());
   }

   /**
    * Durations are equal when they have the same length, whatever their units.
    */
   @Override
   public boolean equals(final Object o) {
      return o instanceof Duration && ((Duration) o).toMilliSeconds() == toMilliSeconds();
   }

   @Override
   public int hashCode() {
      return Long.hashCode(toMilliSeconds());
   }

   /**
    * @return e.g. "5 s"
    */
   @Override
   public String toString() {
      return value + " " + units.abbreviatedString();
   }
}
