package com.dalvinia.util.progress;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Progress of an operation made of steps that several threads complete. The workers report each
 * finished step and ask regularly whether the operation was cancelled.
 */
public class ConcurrentStepProgressListener {
   /**
    * @param total_steps the number of steps of the operation
    */
   public ConcurrentStepProgressListener(final int total_steps) {
      _total_steps = total_steps;
   }

   /**
    * Reports one finished step.
    */
   public void stepCompleted() {
      _completed.incrementAndGet();
   }

   /**
    * @throws CancelledOperationException when the operation was cancelled
    */
   public void checkForCancellation() throws CancelledOperationException {
      if (_cancelled) {
         throw new CancelledOperationException();
      }
   }

   /**
    * Cancels the operation: the next {@link #checkForCancellation()} throws.
    */
   public void cancel() {
      _cancelled = true;
   }

   private final int _total_steps;

   private final AtomicInteger _completed = new AtomicInteger();

   private volatile boolean _cancelled = false;
}
