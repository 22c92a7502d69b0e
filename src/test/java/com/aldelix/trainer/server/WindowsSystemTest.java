package com.aldelix.trainer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;

/**
 * The Windows system classes are chosen by Windows version, newest first, each falling back to
 * the next older one when its native libraries cannot be linked; here, on a machine without them,
 * every class is tried in turn until the link error of the base class reaches the caller.
 */
class WindowsSystemTest {

   @Test
   void windowsVersionChoosesTheSystemClassesToTryNewestFirst(@TempDir Path folder) throws Exception {
      assertEquals(2, linkAttempts(folder, "10.0"));
      assertEquals(2, linkAttempts(folder, "6.1"));
      assertEquals(1, linkAttempts(folder, "5.1"));
      assertEquals(0, linkAttempts(folder, "5.0"));
   }

   private static long linkAttempts(Path folder, String version) throws Exception {
      final File log = new File(folder.toFile(), version);
      log.mkdirs();
      final BaseLogger previous = Debug.log;
      try {
         Debug.setLogger(new FileAndConsoleLogger(log));
         assertThrows(UnsatisfiedLinkError.class, () -> WindowsSystem.createWindowsSystem(version));
      } finally {
         Debug.setLogger(previous);
      }
      final File written = new File(log, "diagnostic.log");
      if (!written.exists())
         return 0;
      return Files.readAllLines(written.toPath()).stream()
            .filter(line -> line.contains("Unable to link library")).count();
   }
}
