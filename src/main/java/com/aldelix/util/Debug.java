package com.aldelix.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

/**
 * Holder of the diagnostic log of the application. Until a logger is installed with
 * {@link #setLogger(BaseLogger)}, messages go to the console.
 */
public class Debug {
   /**
    * The diagnostic log; never null.
    */
   public static volatile BaseLogger log = new ConsoleLogger();

   private Debug() {
   }

   /**
    * Installs the logger used for the diagnostic log.
    *
    * @param logger the new logger; null keeps the current one
    */
   public static void setLogger(final BaseLogger logger) {
      if (logger != null) {
         log = logger;
      }
   }

   /**
    * Creates a logger for the calling worker, see {@link ThreadLocalLogger}.
    *
    * @param echo whether its messages are also written to the main log
    */
   public static ThreadLocalLogger createThreadLocalLogger(final boolean echo) {
      return new ThreadLocalLogger(echo);
   }

   /**
    * Logger that writes to standard output; used until another logger is installed.
    */
   static class ConsoleLogger extends BaseLogger {
      ConsoleLogger() {
         _echo_to_console = false;
      }

      @Override
      protected void initOutput() {
         // standard output is always open
      }

      @Override
      protected void writeOutput(final String message, final Throwable ex, final boolean newLine) {
         synchronized (System.out) {
            if (newLine) {
               System.out.println(message);
            } else {
               System.out.print(message);
            }
            if (ex != null) {
               final StringWriter trace = new StringWriter();
               ex.printStackTrace(new PrintWriter(trace));
               System.out.print(trace);
            }
            System.out.flush();
         }
         _listener.messageSent(message);
      }

      @Override
      public void writeToLog(final CharSequence message) {
         synchronized (System.out) {
            System.out.println(message);
            System.out.flush();
         }
      }

      @Override
      public void importTextFile(final File f) {
         try {
            writeToLog("#-----> Imported file: " + f);
            for (final String line : Files.readAllLines(f.toPath(), _charset)) {
               writeToLog(line);
            }
            writeToLog("#-----> End of file: " + f);
         } catch (final IOException e) {
            writeToLog("Error importing file: " + e);
         }
      }
   }
}
