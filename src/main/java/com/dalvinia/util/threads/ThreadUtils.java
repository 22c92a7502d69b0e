package com.dalvinia.util.threads;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for threads.
 */
public class ThreadUtils {
   private ThreadUtils() {
   }

   /**
    * @return the thread group of the background threads of the utilities layer
    */
   public static synchronized ThreadGroup getWpiUtilsGroup() {
      if (_utils_group == null || _utils_group.isDestroyed()) {
         _utils_group = new ThreadGroup("WpiUtils");
      }
      return _utils_group;
   }

   /**
    * Writes a stack trace, one frame a line.
    *
    * @param trace the frames
    * @param skip number of frames at the top to leave out
    * @param out where to write
    */
   public static void printStackTrace(final StackTraceElement[] trace, final int skip, final PrintWriter out) {
      for (int i = Math.max(skip, 0); i < trace.length; i++) {
         out.print("\tat ");
         out.println(trace[i]);
      }
   }

   /**
    * @return the stack trace of the calling thread (without this method's frame) as text
    */
   public static String printCurrentStackTrace() {
      final StringWriter buffer = new StringWriter();
      final PrintWriter out = new PrintWriter(buffer);
      out.println("Stack trace of thread " + Thread.currentThread().getName() + ":");
      // frame 0 is getStackTrace, frame 1 this method
      printStackTrace(Thread.currentThread().getStackTrace(), 2, out);
      out.flush();
      return buffer.toString();
   }

   private static ThreadGroup _utils_group;
}
