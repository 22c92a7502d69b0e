package com.aldelix.param;

/**
 * Thrown when the value of a field cannot be worked out (e.g. its source names a dataset that is
 * not available, or the value is not usable).
 */
public class UnresolvableFieldError extends OutOfDataError {
   private static final long serialVersionUID = 1L;

   public UnresolvableFieldError(final String message) {
      super(message);
   }
}
