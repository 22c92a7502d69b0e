package com.aldelix.util;

import com.aldelix.net.StreamUtils;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Date;

/**
 * Used to specify the file where the messages sent to this logger will be
 * written. If this logger is created without specifying the file the
 * constructor, it will use a default file.
 */
public class FileAndConsoleLogger extends BaseLogger {
   /**
    * Creates a logger that writes to the default log file.
    */
   public FileAndConsoleLogger() {
      // Delegates with clearing enabled, so a default logger truncates any existing diagnostic.log
      // when it opens it.
      this(new File(DEFAULT_DEBUG_FILENAME));
   }

   /**
    * Used to specify the file where the messages are to be written.
    *
    * @param logFile A java.io.File object with the path to the file
    */
   public FileAndConsoleLogger(final File logFile) {
      this(logFile, true);
   }

   /**
    * Used to specify the path to the file where the messages are to be written.
    *
    * @param name A string with the path to the file
    */
   public FileAndConsoleLogger(final String name) {
      // Only the name is set. The file stays null until initOutput resolves the name against the
      // current directory, and the clear-at-startup flag keeps whatever value the base logger
      // gives it.
      _logfile_name = name;
   }

   public FileAndConsoleLogger(final File logFile,
         final boolean clear_contents) {
      // A null or directory argument keeps the current name, which here is always the default. A
      // directory "logs" yields logs/diagnostic.log, and null yields diagnostic.log relative to
      // the working directory.
      if (logFile == null || logFile.isDirectory()) {
         _log_file = new File(logFile, _logfile_name);
      } else {
         _log_file = logFile;
         _logfile_name = _log_file.getName();
      }

      _clear_log_at_startup = clear_contents;
   }

   /**
    * Opens the log file used by this logger
    */
   @Override
   protected synchronized void initOutput() {
      if (_out_writer == null) {
         try {
            try {
               if (_log_file == null) {
                  // No path specified so use default name in current
                  // directory
                  _log_file = new File(".", _logfile_name);
               }

               _out_stream = new FileOutputStream(_log_file,
                     !_clear_log_at_startup);
               _out_writer = new PrintWriter(_out_stream);
            } catch (final FileNotFoundException ex) {
               // Fall back to the log file name in the current directory
               _log_file = new File(".", _logfile_name);
               // If the current directory also fails, the FileNotFoundException reaches the outer
               // IOException handler.
               _out_stream = new FileOutputStream(_log_file,
                     !_clear_log_at_startup);
               _out_writer = new PrintWriter(_out_stream);
            }
         } catch (final IOException e) {
            // The writer is now standard output, so echoing is turned off to avoid printing each
            // message twice. Clearing the file afterwards makes getLogFile return null.
            _echo_to_console = false;
            _out_writer = new PrintWriter(System.out);
            out("Unable to create log file: " + _log_file, e);
            _log_file = null;
         }
      }
   }

   /**
    * Returns a Java File object with the current logging file.
    *
    * @return Java File object corresponding to the current logging file
    */
   public synchronized File getLogFile() {
      return _log_file;
   }

   /**
    * Closes the current log file so that logging continues in a new file with
    * the same name. If the current log has the expected size it is deleted;
    * otherwise it is renamed to a unique name.
    *
    * @param expectedSize The size at which the current log is deleted rather
    *           than renamed
    *
    * @return True if the log was reset successfully; otherwise, false if the
    *         log was already closed or no log file was open
    */
   public synchronized boolean resetLog(final long expectedSize)
         throws IOException {
      if (_out_writer == null || _out_stream == null) {
         return false;
      }

      // Close the current log and associated output stream
      _out_writer.close();
      // Clearing the writer lets the next initOutput open a fresh file under the same name.
      _out_writer = null;

      _out_stream.close();
      _out_stream = null;

      final File logfile = getLogFile();

      if (logfile == null) {
         // The log was not opened since a log file was not specified
         return false;
      }

      // A log that still has the expected size is deleted. A log of any other size is kept under a
      // unique name in the same directory.
      if (logfile.length() == expectedSize) {
         if (!logfile.delete()) {
            throw new IOException("Unable to delete file " + logfile);
         }
      } else {
         // The first dot splits the name, so "app.debug.log" gives base "app" and extension
         // ".debug.log". A name with no dot gets an empty extension.
         int dot = _logfile_name.indexOf('.');
         if (dot < 0) {
            // Name has no extension
            dot = _logfile_name.length();
         }
         // The canonical form gives a parent even for a bare relative name such as diagnostic.log,
         // whose plain parent is null.
         File parent = logfile.getCanonicalFile().getParentFile();
         if (parent == null) {
            parent = new File(".");
         }

         FileUtilities.moveDataFile(logfile,
               new File(parent,
                     FileUtilities.createUniqueFileName(
                           _logfile_name.substring(0, dot),
                           _logfile_name.substring(dot), parent)));
      }

      return true;
   }

   @Override
   protected void writeOutput(final String message, final Throwable ex,
         final boolean newLine) {
      // Locking on the logger keeps a message and its stack trace together and keeps resetLog from
      // swapping the writer meanwhile. The listener and console copies are sent outside this lock.
      synchronized (this) {
         initOutput();
         if (newLine) {
            _out_writer.println(message);
         } else {
            _out_writer.print(message);
         }

         if (ex != null) {
            ex.printStackTrace(_out_writer);
         }

         _out_writer.flush();
      }

      if (newLine) {
         // The listener gets the line break before the message, while the file gets it after.
         _listener.messageSent("\n" + message);
      } else {
         _listener.messageSent(message);
      }

      if (ex != null) {
         _listener.messageSent(ExceptionUtils.getMessageForUser(ex));
         _listener.messageSent(ExceptionUtils.getStackTrace(ex));
      }

      if (_echo_to_console) {
         synchronized (System.out) {
            if (newLine) {
               System.out.println(message);
            } else {
               System.out.print(message);
            }

            System.out.flush();

            if (ex != null) {
               // The message goes to standard output but the stack trace goes to standard error,
               // so standard error is flushed as well.
               ex.printStackTrace();
               System.err.flush();
            }
         }
      }
   }

   @Override
   public synchronized void writeToLog(final CharSequence message) {
      initOutput();
      _out_writer.println(message);
   }

   @Override
   public synchronized void importTextFile(final File f) {
      initOutput();

      try {
         if (_show_time) {
            final String time;
            // The formatter is shared, so it is used only under its own lock.
            synchronized (_time_format) {
               time = _time_format.format(new Date());
            }

            _out_writer.print(time);
         }

         _out_writer.print("#-----> Imported file: ");
         _out_writer.println(f);

         final Reader in = FileUtilities.openText(f);
         final char[] buffer = new char[4096];
         int rd;

         try {
            while ((rd = in.read(buffer)) > 0) {
               _out_writer.write(buffer, 0, rd);
            }
         } finally {
            in.close();
         }

         _out_writer.println();
         _out_writer.print("#-----> End of file: ");
         _out_writer.println(f);
      } catch (final IOException e) {
         _out_writer.println();
         _out_writer.println("Error importing file: " + e);
      }

      _out_writer.flush();
   }

   /**
    * Copies the contents of the current logging file to the specified string
    * builder
    *
    * @param buffer a string builder to write the contents of the current log
    *           file
    */
   public synchronized void copyLogContents(final StringBuilder buffer) {
      final File f = getLogFile();

      if (f == null) {
         return;
      }

      // Lengths above Integer.MAX_VALUE wrap when cast. 3,000,000,000 bytes becomes
      // -1,294,967,296, which skips the read below and reports the file as too large.
      final int length = (int) f.length();

      if (length == 0) {
         return;
      }

      final int buf_length = buffer.length();

      if (length > 0) {
         try {
            buffer.ensureCapacity(buffer.length() + length);
            final InputStream in = new FileInputStream(getLogFile());

            try {
               StreamUtils.readAndClose(new InputStreamReader(in, _charset),
                     buffer);
            } finally {
               in.close();
            }

            return;
         } catch (final IOException ex) {
            out("Debug.copyLogContents - unable to copy log file", ex);
            buffer.append("Unable to load log file: ").append(ex);
         } catch (final OutOfMemoryError oome) {
            // Drops any partly read text so the buffer keeps only what it held before the call,
            // plus the error. Only a successful read returns early, so both failures also reach
            // the size message below.
            buffer.setLength(buf_length);
            buffer.append(oome);
         }
      }

      buffer.append("Log file too large to load: size=").append(f.length())
            .append(" bytes");
   }

   @Override
   public String toString() {
      return "FileAndConsoleLogger: "
            + (_log_file == null ? _logfile_name : _log_file.getAbsolutePath());
   }

   /**
    * Name of the file where debug messages are written by default
    */
   public static final String DEFAULT_DEBUG_FILENAME = "diagnostic.log";

   /**
    * Name of the file to which the messages sent to this logger will be
    * written. By default it is <TT>diagnostic.log</TT> but the user can change
    * the name and/or path using the constructor.
    * <p>
    * The value of this variable is set to constant DEFAULT_DEBUG_FILENAME by
    * default but can be changed by the user.
    */
   private String _logfile_name = DEFAULT_DEBUG_FILENAME;

   /**
    * Stream to file auto-generated by this logger
    */
   private FileOutputStream _out_stream = null;

   /**
    * PrintWriter to the log file opened in this logger
    */
   private PrintWriter _out_writer = null;

   /**
    * Path to file auto-generated by this logger
    */
   private File _log_file;
}
