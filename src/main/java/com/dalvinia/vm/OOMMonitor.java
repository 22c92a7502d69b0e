package com.dalvinia.vm;

import com.aldelix.util.Debug;

/**
 * Told of each OutOfMemoryError the application catches. It frees a reserve of memory kept for
 * this moment, so that the error can still be logged, and counts the errors.
 */
public class OOMMonitor {
   private OOMMonitor() {
   }

   /**
    * Reports an OutOfMemoryError.
    */
   public static void notifyOOM(final OutOfMemoryError error) {
      synchronized (OOMMonitor.class) {
         _reserve = null;
         _count++;
      }
      Debug.log.out("OOMMonitor - out of memory (" + getOOMCount() + " so far)", error);
   }

   /**
    * @return the number of errors reported
    */
   public static synchronized int getOOMCount() {
      return _count;
   }

   private static byte[] _reserve = new byte[256 * 1024];

   private static int _count = 0;
}
