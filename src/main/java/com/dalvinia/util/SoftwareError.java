package com.dalvinia.util;

import com.aldelix.util.TextFactory;

/**
 * An error caused by a fault of the software itself (an unexpected exception) rather than by the
 * system under test.
 */
public class SoftwareError extends com.aldelix.util.Error {
   private static final long serialVersionUID = 1L;

   /**
    * @param time the time of the error
    * @param description the description
    * @param exception the unexpected exception
    */
   public SoftwareError(final long time, final String description, final Throwable exception) {
      super(time, description);
      setException(exception);
   }

   /**
    * Describes the error by the exception.
    *
    * @param time the time of the error
    * @param exception the unexpected exception
    */
   public SoftwareError(final long time, final Throwable exception) {
      this(time, TextFactory.getText("SoftwareError.unexpected") + ": " + exception, exception);
   }
}
