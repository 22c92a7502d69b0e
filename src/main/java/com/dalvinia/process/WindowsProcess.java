package com.dalvinia.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process started through the Win32 API. The native library of the Windows version makes the
 * objects (setting the handle and the streams) and implements the native methods.
 */
public class WindowsProcess extends java.lang.Process {
   /**
    * Called by the native code.
    *
    * @param handle the Win32 process handle
    * @param process_id the process id
    * @param stdin the standard input of the process (null when not redirected)
    * @param stdout the standard output of the process (null when not redirected)
    * @param stderr the standard error of the process (null when not redirected)
    */
   protected WindowsProcess(final long handle, final int process_id, final OutputStream stdin,
         final InputStream stdout, final InputStream stderr) {
      _handle = handle;
      _process_id = process_id;
      _stdin = stdin;
      _stdout = stdout;
      _stderr = stderr;
   }

   /**
    * @return the process id
    */
   public int getProcessId() {
      return _process_id;
   }

   /**
    * @return the priority class of the process
    */
   public PriorityClass getPriorityClass() throws IOException {
      return PriorityClass.fromValue(GetPriorityClass(_handle));
   }

   /**
    * Sets the priority class of the process.
    */
   public void setPriorityClass(final PriorityClass priority) throws IOException {
      if (!SetPriorityClass(_handle, priority.getValue())) {
         throw new IOException("unable to set the priority of process " + _process_id);
      }
   }

   @Override
   public OutputStream getOutputStream() {
      return _stdin;
   }

   @Override
   public InputStream getInputStream() {
      return _stdout;
   }

   @Override
   public InputStream getErrorStream() {
      return _stderr;
   }

   @Override
   public int waitFor() throws InterruptedException {
      while (true) {
         final int code = WaitForExit(_handle, 100);
         if (code != STILL_ACTIVE) {
            return code;
         }
         if (Thread.interrupted()) {
            throw new InterruptedException();
         }
      }
   }

   @Override
   public int exitValue() {
      final int code = GetExitCodeProcess(_handle);
      if (code == STILL_ACTIVE) {
         throw new IllegalThreadStateException("process " + _process_id + " has not exited");
      }
      return code;
   }

   @Override
   public void destroy() {
      TerminateProcess(_handle, 1);
   }

   private static native int GetPriorityClass(long handle);

   private static native boolean SetPriorityClass(long handle, int priority);

   /**
    * @return the exit code, or {@link #STILL_ACTIVE} when the process still runs after the wait
    */
   private static native int WaitForExit(long handle, int timeout_ms);

   private static native int GetExitCodeProcess(long handle);

   private static native boolean TerminateProcess(long handle, int exit_code);

   /**
    * The Win32 exit code of a running process.
    */
   private static final int STILL_ACTIVE = 259;

   private final long _handle;

   private final int _process_id;

   private final OutputStream _stdin;

   private final InputStream _stdout;

   private final InputStream _stderr;
}
