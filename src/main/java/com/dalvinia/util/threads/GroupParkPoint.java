package com.dalvinia.util.threads;

/**
 * A gate where threads wait until it is opened. It starts closed; {@link #releaseAll()} opens it
 * for good, releasing the waiting threads and letting later ones pass straight through.
 */
public class GroupParkPoint {
   /**
    * Waits until the gate is open.
    *
    * @throws InterruptedException when the waiting thread is interrupted
    */
   public synchronized void park() throws InterruptedException {
      while (!_released) {
         wait();
      }
   }

   /**
    * Opens the gate.
    */
   public synchronized void releaseAll() {
      _released = true;
      notifyAll();
   }

   /**
    * @return whether the gate is open
    */
   public synchronized boolean isReleased() {
      return _released;
   }

   private boolean _released = false;
}
