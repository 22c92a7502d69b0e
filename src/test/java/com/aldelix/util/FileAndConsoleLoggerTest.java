/*
 * Checks that a FileAndConsoleLogger installed as the global Debug logger writes a plain message,
 * and the message of a logged exception, to diagnostic.log in the folder it was given.
 */
package com.aldelix.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileAndConsoleLoggerTest {

   @Test
   void diagnosticLogIsWrittenInTheGivenFolder(@TempDir Path folder) throws Exception {
      // Debug.log is global, so the previous logger is put back in finally and later tests keep
      // their own.
      final BaseLogger previous = Debug.log;
      try {
         Debug.setLogger(new FileAndConsoleLogger(folder.toFile()));
         Debug.log.out("engine started on port 1099");
         Debug.log.out("replay failed", new IllegalStateException("connection refused"));
      } finally {
         Debug.setLogger(previous);
      }
      final String text = Files.readString(new File(folder.toFile(), "diagnostic.log").toPath());
      assertTrue(text.contains("engine started on port 1099"), text);
      assertTrue(text.contains("connection refused"), text);
   }
}
