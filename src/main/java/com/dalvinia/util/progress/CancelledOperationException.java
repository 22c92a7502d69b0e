package com.dalvinia.util.progress;

/**
 * Thrown when a long operation stops because it was cancelled.
 */
public class CancelledOperationException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public CancelledOperationException() {
      super("operation cancelled");
   }

   /**
    * @param cause what cancelled the operation, e.g. an interruption
    */
   public CancelledOperationException(final Throwable cause) {
      super("operation cancelled", cause);
   }
}
