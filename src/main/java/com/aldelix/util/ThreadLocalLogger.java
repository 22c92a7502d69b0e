package com.aldelix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

/**
 * Logger of one worker (e.g. one virtual user). It keeps the messages written to it in memory,
 * so they can be shown for that worker alone, and copies them to the main log ({@link Debug#log})
 * when echoing is on.
 */
public class ThreadLocalLogger extends BaseLogger {
   /**
    * @param echo whether each message is also written to the main log
    */
   public ThreadLocalLogger(final boolean echo) {
      _echo_to_console = echo;
   }

   @Override
   protected void initOutput() {
      // the buffer is always open
   }

   @Override
   protected void writeOutput(final String message, final Throwable ex, final boolean newLine) {
      String trace = null;
      if (ex != null) {
         final StringWriter writer = new StringWriter();
         ex.printStackTrace(new PrintWriter(writer));
         trace = writer.toString();
      }
      synchronized (_buffer) {
         _buffer.append(message);
         if (newLine) {
            _buffer.append(LINE_SEPARATOR);
         }
         if (trace != null) {
            _buffer.append(trace);
         }
      }
      _listener.messageSent(message);
      if (_echo_to_console) {
         Debug.log.writeToLog(trace == null ? message : message + LINE_SEPARATOR + trace);
      }
   }

   @Override
   public void writeToLog(final CharSequence message) {
      synchronized (_buffer) {
         _buffer.append(message).append(LINE_SEPARATOR);
      }
   }

   @Override
   public void importTextFile(final File f) {
      try (BufferedReader in = Files.newBufferedReader(f.toPath(), _charset)) {
         String line;
         while ((line = in.readLine()) != null) {
            writeToLog(line);
         }
      } catch (final IOException e) {
         writeToLog("Error importing file " + f + ": " + e);
      }
   }

   /**
    * Forgets the text logged so far.
    */
   public void clear() {
      synchronized (_buffer) {
         _buffer.setLength(0);
      }
   }

   private static final String LINE_SEPARATOR = System.lineSeparator();

   private final StringBuilder _buffer = new StringBuilder();
}
