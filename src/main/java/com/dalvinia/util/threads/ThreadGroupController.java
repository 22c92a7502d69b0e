package com.dalvinia.util.threads;

/**
 * Owns a thread group and stops its threads: {@link #stop(long)} interrupts them and waits for
 * them to end.
 */
public class ThreadGroupController {
   /**
    * Creates the group.
    *
    * @param parent the parent of the new group
    * @param name the name of the new group
    */
   public ThreadGroupController(final ThreadGroup parent, final String name) {
      _threads = new ThreadGroup(parent, name);
   }

   /**
    * Interrupts every thread of the group and waits for them to end.
    *
    * @param timeout_ms the longest time to wait
    * @return whether all threads ended in time
    * @throws InterruptedException when the waiting thread is interrupted
    */
   public boolean stop(final long timeout_ms) throws InterruptedException {
      _stopped = true;
      final long deadline = System.currentTimeMillis() + timeout_ms;
      _threads.interrupt();
      Thread[] threads = listThreads();
      for (final Thread thread : threads) {
         if (thread == Thread.currentThread()) {
            continue;
         }
         final long remaining = deadline - System.currentTimeMillis();
         if (remaining <= 0) {
            break;
         }
         thread.join(remaining);
      }
      for (final Thread thread : listThreads()) {
         if (thread != Thread.currentThread() && thread.isAlive()) {
            return false;
         }
      }
      return true;
   }

   /**
    * @return whether {@link #stop(long)} was called
    */
   public boolean isStopped() {
      return _stopped;
   }

   private Thread[] listThreads() {
      Thread[] threads = new Thread[Math.max(_threads.activeCount() * 2, 8)];
      int count = _threads.enumerate(threads, true);
      while (count == threads.length) {
         threads = new Thread[threads.length * 2];
         count = _threads.enumerate(threads, true);
      }
      final Thread[] result = new Thread[count];
      System.arraycopy(threads, 0, result, 0, count);
      return result;
   }

   /**
    * The controlled group.
    */
   public final ThreadGroup _threads;

   private volatile boolean _stopped = false;
}
