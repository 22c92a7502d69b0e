package com.aldelix.util;

import java.io.Serializable;

/**
 * An error recorded during a test or a replay: when it happened, a description, an optional longer
 * description and the exception behind it. A warning-only error is recorded but does not count as
 * a failure.
 */
public class Error implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * @param time the time of the error (milliseconds; elapsed test time or a clock time,
    *           as the recorder of the error decides)
    * @param description the description of the error
    */
   public Error(final long time, final String description) {
      _time = time;
      _description = description;
   }

   public long getTime() {
      return _time;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(final String description) {
      _description = description;
   }

   public void setLongDescription(final String description) {
      _long_description = description;
   }

   /**
    * @return the exception behind the error, or null
    */
   public Throwable getException() {
      return _exception;
   }

   public void setException(final Throwable exception) {
      _exception = exception;
   }

   /**
    * @return whether the error is only a warning
    */
   public boolean isWarningOnly() {
      return _warning_only;
   }

   public void setWarningOnly(final boolean warning_only) {
      _warning_only = warning_only;
   }

   /**
    * Two errors are equal when they are of the same class and have the same time, descriptions
    * and warning flag; the exceptions are not compared.
    */
   @Override
   public boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || o.getClass() != getClass()) {
         return false;
      }
      final Error that = (Error) o;
      return _time == that._time && _warning_only == that._warning_only
            && equal(_description, that._description)
            && equal(_long_description, that._long_description);
   }

   @Override
   public int hashCode() {
      return Long.hashCode(_time) ^ (_description == null ? 0 : _description.hashCode());
   }

   @Override
   public String toString() {
      return _description;
   }

   private static boolean equal(final Object a, final Object b) {
      return a == null ? b == null : a.equals(b);
   }

   private long _time;

   private String _description;

   private String _long_description;

   private Throwable _exception;

   private boolean _warning_only;
}
