package com.aldelix.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.trainer.recorder.iHTTPRecorderListener;
import com.dalvinia.net.http.HttpTransaction;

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

   /** Counts the transactions that the recorder has examined, for {@link #endRecording}. */
   static Semaphore examined(final Recorder recorder) {
      final Semaphore examined = new Semaphore(0);
      recorder.addRecorderListener(new iHTTPRecorderListener() {
         public void started() {
         }

         public void stopped() {
         }

         public void finishedCommand(final HttpTransaction txn) {
            examined.release();
         }

         public void finishedWebPage(final WebPage page) {
         }
      });
      return examined;
   }

   /**
    * Switches recording off once the recorder has examined the client's transactions, waits until it has completed the
    * testcase, as the record command does, and stops the proxy.
    */
   static void endRecording(final Recorder recorder, final Semaphore examined, final int transactions) throws InterruptedException {
      assertTrue(examined.tryAcquire(transactions, 30, TimeUnit.SECONDS));
      final CountDownLatch completed = new CountDownLatch(1);
      recorder.addFactoryListener(new TestcaseFactoryListener() {
         public void testcaseStarted(final TestcaseFactory factory, final HTTPTestCase testcase) {
         }

         public void testcaseCompleted(final TestcaseFactory factory, final HTTPTestCase testcase) {
            completed.countDown();
         }
      });
      recorder.setRecording(false);
      assertTrue(completed.await(30, TimeUnit.SECONDS));
      recorder.stop();
   }
}
