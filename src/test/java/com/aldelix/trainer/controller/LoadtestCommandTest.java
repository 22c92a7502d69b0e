/*
 * Drives the headless controller's loadtest, validate, repo and license commands end to end
 * against a local HTTP server. Before all tests, a prefs folder and a workspace under a temporary
 * home are set through system properties and the controller is started. A testcase of one page
 * with two transactions, the HTML page and its stylesheet, is then recorded through the recorder's
 * proxy and saved with an empty testcase into a repository file. The tests run commands on that
 * repository through CommandRun.run and read figures out of the printed text. The shared hits
 * counter ties those figures to the requests the site really served.
 */
package com.aldelix.trainer.controller;

import static com.aldelix.trainer.controller.CommandRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;

class LoadtestCommandTest {

   @TempDir
   static File home;
   static HttpServer site;
   /**
    * Counts every request the site serves. It is reset before each load test so it can be compared
    * with the hits the command prints.
    */
   static final AtomicInteger hits = new AtomicInteger();
   static File repository;

   @BeforeAll
   static void start() throws Exception {
      final File prefs = new File(home, "prefs");
      prefs.mkdirs();
      // Sets LicmonAddress to the loopback address, RmiEnginePort to 0 and 2-second sample
      // periods, so a 6-second run spans three periods.
      Files.writeString(new File(prefs, "system.properties").toPath(), "LicmonAddress=127.0.0.1\nRmiEnginePort=0\nDefaultSamplePeriodDuration=2 SECONDS\n");
      // Both locations are set before HeadlessController.start so that the controller finds them
      // when it starts.
      System.setProperty("PreferencesFileLocation", prefs.getPath());
      System.setProperty("WorkspaceLocation", new File(home, "workspace").getPath());
      HeadlessController.start();
      final SystemProperties props = SystemProperties.getInstance();
      // The same two values are set again on the SystemProperties instance after start, so they
      // apply whatever start read from the file.
      props.setProperty("RmiEnginePort", "0");
      props.setProperty("DefaultSamplePeriodDuration", "2 SECONDS");

      // Port 0 lets the system pick a free port, which the test reads back from getAddress.
      site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      site.createContext("/", exchange -> {
         hits.incrementAndGet();
         // Paths ending in .css get a small stylesheet and every other path gets an HTML page
         // titled Home that links /s.css, so each page visit is two hits.
         final boolean css = exchange.getRequestURI().getPath().endsWith(".css");
         final byte[] body = (css ? "body{}" : "<html><head><title>Home</title><link rel=stylesheet href=/s.css></head></html>").getBytes();
         exchange.getResponseHeaders().add("Content-Type", css ? "text/css" : "text/html");
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      site.start();

      // the testcase is recorded through the recording proxy, one page of two transactions
      final HTTPTestCase testcase = new HTTPTestCase("site");
      final Recorder recorder = new Recorder(0, 0, null);
      recorder.start();
      recorder.setTestcase(testcase);
      // Obtained before recording is switched on and handed to endRecording with the count 2, the
      // number of requests sent below.
      final Semaphore examined = CommandRun.examined(recorder);
      recorder.setRecording(true);
      final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", recorder.getHttpPort()));
      for (final String path : new String[] {"/", "/s.css"}) {
         // Each request goes to the site through the recorder's HTTP port as a proxy; reading the
         // body to the end completes the exchange so it can be recorded.
         final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + site.getAddress().getPort() + path).openConnection(proxy);
         connection.getInputStream().readAllBytes();
      }
      CommandRun.endRecording(recorder, examined, 2);

      repository = new File(home, "site.wpt");
      final WptRepository repo = WptRepository.createNewRepository(repository);
      repo.addTestcase(testcase);
      // This testcase has no pages; the validation test expects it to be refused as
      // TESTCASE_IS_EMPTY.
      repo.addTestcase(new HTTPTestCase("empty"));
      repo.save();
      repo.close();
   }

   @AfterAll
   static void stop() {
      site.stop(0);
      // Disables every engine configuration, including the mock engines the load test used, once
      // all tests are done.
      for (final EngineConfiguration engine : EngineConfigurationManager.INSTANCE.getConfigurations())
         engine.disable();
   }

   /**
    * Returns the integer after the first match of name plus a space in text, and fails the test
    * with the whole text if none is found. For example, name "hits" on "users 3, hits 12" gives
    * 12. Name is used as a regular expression as given.
    */
   private static int number(final String text, final String name) {
      final Matcher m = Pattern.compile(name + " (\\d+)").matcher(text);
      assertTrue(m.find(), text);
      return Integer.parseInt(m.group(1));
   }

   @Test
   @Timeout(value = 180, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
   void loadTestsOnTheLocalAndOnMockCloudEnginesGiveSamplesOfWhatRan() throws Exception {
      // The same run is made once on the local engine and once on two mock engines.
      for (final String engines : new String[] {"local", "mock:2"}) {
         // Reset so that hits counts only the requests of this run.
         hits.set(0);
         final String output = run(0, HeadlessController::loadtest, repository.getPath(), "site", "--users", "3", "--duration", "6s", "--engines", engines);
         // The 50% progress line shows the run was reported midway, and the saving line shows it
         // got to the end.
         assertTrue(output.contains("[running 50%]") && output.contains("Saving the collected metrics"), output);
         assertEquals(3, number(output, "users"), output);
         assertEquals(hits.get(), number(output, "hits"), output);
         // Every page is two hits, so the page count times 2 must equal the hits the site counted:
         // for example, 5 pages and 10 hits.
         assertTrue(hits.get() > 0 && number(output, "pages") * 2 == hits.get(), output);
         final String ran = engines.equals("local") ? "Local Engine" : "mock-engine-\\d+";
         // One "engine ... cpu N%" line is expected for each engine used: one for local, two for
         // mock:2.
         assertEquals(engines.equals("local") ? 1 : 2, output.lines().filter(line -> line.matches("engine " + ran + ": cpu \\d+%.*")).count(), output);
      }
      // the page at / is named by its HTML title
      final String listing = run(0, HeadlessController::repo, "list", repository.getPath());
      // The page at / is listed as Home with its 2 requests, and the results list holds two
      // entries for site, one from each run above.
      assertTrue(listing.matches("(?s)testcases:\n  site\n    Home  http://127.0.0.1:\\d+/  \\(2 requests\\).*results:\n  site\n  site.*"), listing);
   }

   @Test
   void profilesPastTheFreeUserLimitOrWithoutPagesOrTimeAreRefused() throws Exception {
      // 600 users is more than the 500 allowed without a licence, so validation exits with 1 and
      // names the limit.
      final String over = run(1, HeadlessController::validate, repository.getPath(), "site", "--users", "600", "--duration", "1m");
      assertTrue(over.contains("users: 600 (licensed: 500)") && over.contains("not runnable: FREE_TIER_VU_LIMIT_EXCEEDED"), over);
      assertTrue(run(1, HeadlessController::validate, repository.getPath(), "empty", "--users", "1", "--duration", "1m").contains("not runnable: TESTCASE_IS_EMPTY"));
      // A zero duration is refused by loadtest itself before any run, with the same exit code 1.
      final String zero = run(1, HeadlessController::loadtest, repository.getPath(), "site", "--users", "1", "--duration", "0s");
      assertTrue(zero.contains("not runnable: TOTAL_DURATION_LESS_THAN_ZERO") && zero.contains("refused"), zero);
   }

   @Test
   void aLicenceFileThatFailsItsCheckIsRefusedAndTheFreeLimitsStay() throws Exception {
      final File licence = new File(home, "forged.license");
      // Eight bytes that do not pass the licence check.
      Files.write(licence.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
      final String output = run(1, HeadlessController::license, "import", licence.getPath());
      assertTrue(output.contains("licence refused: The license is invalid or cannot be verified."), output);
      // After the refused import, the status still shows demo mode with its 500-user limit and no
      // remote or cloud engines.
      final String status = run(0, HeadlessController::license);
      assertTrue(status.contains("mode: DEMO") && status.contains("virtual users: 500") && status.contains("remote and cloud engines: false"), status);
   }
}
