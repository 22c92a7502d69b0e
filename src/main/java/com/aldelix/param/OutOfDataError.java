package com.aldelix.param;

/**
 * Thrown when a value needed to build a request is not available: a dataset has no row left, a
 * variable has no value, an extractor found nothing.
 */
public class OutOfDataError extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public OutOfDataError(final String message) {
      super(message);
   }
}
