/*
 * Checks the repo and settings commands, the logging and exit codes of failing commands, and how
 * SystemProperties parses, stores and encrypts values, all on one controller started by
 * CommandRun.start in a temporary home. Its private run helper calls settings or repo directly
 * with the remaining arguments, captures what they print and expects status 0. The last two tests
 * change the shared SystemProperties instance, and the export test removes its two properties
 * again when it is done.
 */
package com.aldelix.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.repository.WptRepository;

class HeadlessControllerTest {

   @TempDir
   static File home;

   @BeforeAll
   static void start() throws Exception {
      CommandRun.start(home);
   }

   /**
    * The first argument picks the command: 'settings' calls settings, and any other name calls
    * repo.
    */
   private static String run(String... args) throws Exception {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      HeadlessController.out = new PrintStream(bytes, true);
      try {
         final String name = args[0];
         final String[] rest = java.util.Arrays.copyOfRange(args, 1, args.length);
         assertEquals(0, name.equals("settings") ? HeadlessController.settings(rest) : HeadlessController.repo(rest));
      } finally {
         HeadlessController.out = System.out;
      }
      return bytes.toString();
   }

   @Test
   void repositoryKeepsItsTestcaseAcrossSaveAndReopen() throws Exception {
      final File file = new File(home, "site.wpt");
      run("repo", "create", file.getPath());
      final WptRepository repository = HeadlessController.openRepository(file);
      repository.addTestcase(new HTTPTestCase("Checkout"));
      repository.save();
      repository.close();

      final String listing = run("repo", "list", file.getPath());
      assertTrue(listing.contains("testcases:\n  Checkout"), listing);
   }

   @Test
   void aFailingCommandIsLoggedAndEndsWith2ForABadArgumentAnd1Otherwise() throws Exception {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      HeadlessController.out = new PrintStream(bytes, true);
      try {
         // HeadlessController.run wraps a command: the non-numeric port 'x' ends with 2, the
         // missing repository with 1, and each failure prints one 'failed' line.
         assertEquals(2, HeadlessController.run("engines", HeadlessController::engines, new String[] {"add", "127.0.0.1:x"}));
         assertEquals(1, HeadlessController.run("repo", HeadlessController::repo, new String[] {"list", new File(home, "none.wpt").getPath()}));
      } finally {
         HeadlessController.out = System.out;
      }
      final String[] lines = bytes.toString().split("\n");
      assertEquals(2, lines.length, bytes::toString);
      assertEquals("engines failed: For input string: \"x\"", lines[0]);
      assertTrue(lines[1].startsWith("repo failed: ") && lines[1].contains("none.wpt"), lines[1]);
      // Each failure is also written to diagnostic.log in the preferences folder, together with
      // the exception's class.
      final String log = Files.readString(new File(SystemProperties.getPreferencesFileLocation(), "diagnostic.log").toPath());
      assertTrue(log.contains("HeadlessController - engines failed") && log.contains("NumberFormatException"), log);
   }

   @Test
   void settingIsStoredOwnerOnlyAndReadBack() throws Exception {
      run("settings", "RecorderPort", "2525");
      final File file = new File(SystemProperties.getPreferencesFileLocation(), "system.properties");
      // The properties file is readable and writable by its owner only; this check needs a POSIX
      // file system.
      assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
      final Properties reloaded = new Properties();
      try (FileInputStream in = new FileInputStream(file)) {
         reloaded.load(in);
      }
      assertEquals("2525", reloaded.getProperty("RecorderPort"));
      // Reading a setting prints its value alone.
      assertEquals("2525\n", run("settings", "RecorderPort"));
   }

   @Test
   void aStoredValueThatDoesNotParseGivesItsDefaultAndALegacyExportChoiceIsKept() {
      final SystemProperties props = SystemProperties.getInstance();
      props.setProperty("VirtualUserStopTimeout", "soon");
      // 'soon' does not parse, so the default of 15000 ms is returned.
      assertEquals(15000, props.getDefaultVUStopTimeout().toMilliSeconds());
      props.setCreateNewReportExportFolder(false);
      try {
         // The legacy boolean, set to false, yields the existing-folder export target.
         assertEquals(SystemProperties.REPORT_EXPORT_TARGET_EXISTING_FOLDER, props.getReportExportTargetType());
      } finally {
         // Both properties are removed so the shared instance carries no export choice into other
         // tests.
         props.remove(SystemProperties.CREATE_NEW_REPORT_EXPORT_FOLDER_PROP);
         props.remove(SystemProperties.REPORT_EXPORT_TARGET_TYPE_PROP);
      }
   }

   @Test
   void portalCredentialsAreEncryptedAndATamperedValueIsRefused() throws Exception {
      final SystemProperties props = SystemProperties.getInstance();
      props.setPortalCredentials(new FixedIdentity("tester@example.com", "s3cret", null, null));
      final String stored = props.getProperty("PortalAccount");
      // The password is stored behind an ENC: prefix and does not appear in plain text.
      assertTrue(stored.startsWith("ENC:") && !stored.contains("s3cret"), stored);
      assertEquals("s3cret", props.getPortalCredentials().getPassword());

      final char last = stored.charAt(stored.length() - 2);
      // The second-to-last character is changed, to B if it was A and to A otherwise, while the
      // last character is kept; the password then comes back empty.
      props.setProperty("PortalAccount", stored.substring(0, stored.length() - 2) + (last == 'A' ? 'B' : 'A') + stored.charAt(stored.length() - 1));
      assertEquals("", props.getPortalCredentials().getPassword());
      props.remove("PortalAccountUsernameHint");
      // With the username hint also removed, no credentials are returned at all.
      assertNull(props.getPortalCredentials());
   }
}
