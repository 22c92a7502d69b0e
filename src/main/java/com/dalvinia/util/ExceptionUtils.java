package com.dalvinia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exceptions.
 */
public class ExceptionUtils {
   private ExceptionUtils() {
   }

   /**
    * @return a short message for a user: the localized message of the exception (or of its
    *         first cause that has one), else the name of its class
    */
   public static String getMessageForUser(final Throwable ex) {
      Throwable current = ex;
      while (current != null) {
         final String message = current.getLocalizedMessage();
         if (message != null && !message.isEmpty()) {
            return message;
         }
         if (current.getCause() == current) {
            break;
         }
         current = current.getCause();
      }
      return ex.getClass().getSimpleName();
   }

   /**
    * @return the stack trace of the exception as text
    */
   public static String getStackTrace(final Throwable ex) {
      final StringWriter writer = new StringWriter();
      final PrintWriter out = new PrintWriter(writer);
      ex.printStackTrace(out);
      out.flush();
      return writer.toString();
   }
}
