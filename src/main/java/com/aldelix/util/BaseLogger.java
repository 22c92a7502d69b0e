package com.aldelix.util;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base class of the diagnostic loggers. It formats each message (time stamp, thread name) and
 * hands it to the subclass, which decides where the text goes.
 */
public abstract class BaseLogger {
   /**
    * Receives a copy of each message written to the log.
    */
   public interface LogListener {
      void messageSent(String message);
   }

   /**
    * Writes the indentation for the given nesting level (two spaces a level).
    *
    * @param tabs the nesting level
    * @param out the writer to indent
    */
   public static void tabOut(final int tabs, final PrintWriter out) {
      for (int i = 0; i < tabs; i++) {
         out.print("  ");
      }
   }

   /**
    * Writes a message to the log.
    *
    * @param message the message
    */
   public void out(final String message) {
      out(message, null);
   }

   /**
    * Writes a message and the stack trace of an exception to the log.
    *
    * @param message the message
    * @param ex the exception, or null for none
    */
   public void out(final String message, final Throwable ex) {
      initOutput();
      writeOutput(formatMessage(message), ex, true);
   }

   /**
    * Writes the name and the current stack of the calling thread, so that the log shows which
    * thread reached this point on behalf of the given object.
    *
    * @param source the object the thread works for
    */
   public void identifyThread(final Object source) {
      final Thread thread = Thread.currentThread();
      out("Thread \"" + thread.getName() + "\" (group "
            + (thread.getThreadGroup() == null ? "none" : thread.getThreadGroup().getName())
            + ") for " + source, new Throwable("thread location"));
   }

   /**
    * Copies messages to the console as well as to the log.
    */
   public void setEchoToConsole(final boolean echo) {
      _echo_to_console = echo;
   }

   /**
    * Sets the time zone of the time stamps written with each message.
    *
    * @param zone the time zone; null keeps the current one
    */
   public void setTimeZone(final TimeZone zone) {
      if (zone == null) {
         return;
      }
      synchronized (_time_format) {
         _time_format.setTimeZone(zone);
      }
   }

   /**
    * Sets the listener that receives a copy of each message.
    *
    * @param listener the listener; null removes it
    */
   public void setListener(final LogListener listener) {
      _listener = listener == null ? NO_LISTENER : listener;
   }

   /**
    * Prefixes the message with the time (when shown) and the name of the calling thread.
    */
   protected String formatMessage(final String message) {
      final StringBuilder builder = new StringBuilder();
      if (_show_time) {
         synchronized (_time_format) {
            builder.append(_time_format.format(new Date()));
         }
      }
      builder.append('[').append(Thread.currentThread().getName()).append("] ");
      builder.append(message);
      return builder.toString();
   }

   /**
    * Opens the output of this logger if it is not open yet.
    */
   protected abstract void initOutput();

   /**
    * Writes one formatted message.
    *
    * @param message the formatted message
    * @param ex an exception whose stack trace follows the message, or null
    * @param newLine whether the message ends the line
    */
   protected abstract void writeOutput(String message, Throwable ex, boolean newLine);

   /**
    * Writes text to the log as it is, without time stamp or echo.
    */
   public abstract void writeToLog(CharSequence message);

   /**
    * Copies the content of a text file into the log.
    */
   public abstract void importTextFile(File f);

   private static final LogListener NO_LISTENER = new LogListener() {
      @Override
      public void messageSent(final String message) {
         // nobody listens
      }
   };

   /**
    * Whether an existing log is emptied when the logger opens it.
    */
   protected boolean _clear_log_at_startup = true;

   /**
    * Whether each message is copied to the console.
    */
   protected boolean _echo_to_console = false;

   /**
    * Whether each message starts with the time.
    */
   protected boolean _show_time = true;

   /**
    * Format of the time written before each message; lock it while using it.
    */
   protected final DateFormat _time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");

   /**
    * Character set of the log text.
    */
   protected Charset _charset = Charset.defaultCharset();

   /**
    * Receives a copy of each message; never null.
    */
   protected LogListener _listener = NO_LISTENER;
}
