package com.aldelix.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import com.aldelix.trainer.model.SystemProperties;

/**
 * Starts the controller and runs its commands as the tests do.
 */
final class CommandRun {

   private CommandRun() {
   }

   /** Starts the controller with its preferences and workspace in the folder, the licence monitor on 127.0.0.1. */
   static void start(final File home) throws IOException {
      final File prefs = new File(home, "prefs");
      prefs.mkdirs();
      Files.writeString(new File(prefs, "system.properties").toPath(), "LicmonAddress=127.0.0.1\n");
      System.setProperty("PreferencesFileLocation", prefs.getPath());
      System.setProperty("WorkspaceLocation", new File(home, "workspace").getPath());
      HeadlessController.start();
      SystemProperties.getInstance().setProperty("LicmonAddress", "127.0.0.1");
   }

   /** Runs the command, checks its exit status and gives what it printed. */
   static String run(final int status, final HeadlessController.Command command, final String... args) throws Exception {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      HeadlessController.out = new PrintStream(bytes, true);
      try {
         assertEquals(status, command.run(args), bytes::toString);
      } finally {
         HeadlessController.out = System.out;
      }
      return bytes.toString();
   }
}
