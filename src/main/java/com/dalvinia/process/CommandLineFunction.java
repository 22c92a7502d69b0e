/*
 * Runs an external program with its error output merged into its normal output, waits for it to
 * exit, and returns the command, exit code and, optionally, the output as a CommandLineResult.
 * Both runCommand overloads go through run: the one-argument form keeps the output as a string so
 * toFailure can quote it, while the stream form sends it to the caller and keeps none. A nonzero
 * exit code is never treated as an error here; the caller decides and can throw toFailure().
 */
package com.dalvinia.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a command line program to its end.
 */
public class CommandLineFunction {
   private CommandLineFunction() {
   }

   /**
    * The outcome of a command.
    */
   public static class CommandLineResult {
      CommandLineResult(final List<String> command, final int exit_code, final String output) {
         // The list is copied so the failure message shows the command as it was run, even if the
         // caller changes its list later.
         _command = new ArrayList<String>(command);
         _exit_code = exit_code;
         _output = output;
      }

      public int getExitCode() {
         return _exit_code;
      }

      /**
       * @return an exception that reports the command as failed
       */
      public IOException toFailure() {
         // The output is trimmed and added only when there is some; with the stream overload it is
         // null, so only the command and exit code appear.
         return new IOException("command " + _command + " failed with exit code " + _exit_code
               + (_output == null || _output.isEmpty() ? "" : ": " + _output.trim()));
      }

      private final List<String> _command;
      private final int _exit_code;
      private final String _output;
   }

   /**
    * Runs the command and keeps what it writes in the result.
    */
   public static CommandLineResult runCommand(final List<String> command) throws IOException {
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      final int exit_code = run(command, output);
      // toString() decodes the bytes with the platform default charset.
      return new CommandLineResult(command, exit_code, output.toString());
   }

   /**
    * Runs the command and copies what it writes to the stream.
    */
   public static CommandLineResult runCommand(final List<String> command, final OutputStream output)
         throws IOException {
      final int exit_code = run(command, output);
      return new CommandLineResult(command, exit_code, null);
   }

   private static int run(final List<String> command, final OutputStream output) throws IOException {
      final ProcessBuilder builder = new ProcessBuilder(command);
      // Merging both outputs lets a single read drain the process, so it cannot stall on a full,
      // unread error pipe.
      builder.redirectErrorStream(true);
      final java.lang.Process process = builder.start();
      // Closing standard input at once means a program that reads input sees its end instead of
      // waiting forever.
      process.getOutputStream().close();
      try (InputStream in = process.getInputStream()) {
         // The output is read to its end before waitFor, so the process is never blocked on a full
         // pipe while this thread waits.
         in.transferTo(output);
      }
      try {
         return process.waitFor();
      } catch (final InterruptedException e) {
         // On interrupt the process is ended, the interrupt flag is set again for callers, and the
         // interrupt is reported as an IOException.
         process.destroy();
         Thread.currentThread().interrupt();
         throw new IOException("interrupted while running " + command, e);
      }
   }
}
