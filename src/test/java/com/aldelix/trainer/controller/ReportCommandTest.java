/*
 * Checks the report and baseline commands on load test results built in memory rather than by
 * running a test. storeResult fills a repository with the two-page testcase from testcase(), a
 * load profile and a result. The result's samples come from two VUMetricsAccumulator instances fed
 * by hand over three 5-second periods, plus a monitored server's CPU samples. The report tests
 * then render that result and check the HTML pages, the chart images and the printed totals. start
 * writes a CPU limit of 80 to ServerChecks.properties, against which the Servers page judges the
 * server's peak. The baseline test sets two playback properties on the shared SystemProperties and
 * removes them afterwards so other tests keep the defaults.
 */
package com.aldelix.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.trainer.playback.FinishedUrl;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;

class ReportCommandTest {

   @TempDir
   static File home;

   @BeforeAll
   static void start() throws Exception {
      CommandRun.start(home);
      // A CPU limit of 80, which the server's 95% peak exceeds.
      Files.writeString(new File(home, "prefs/ServerChecks.properties").toPath(), "cpu=80\n");
   }

   /**
    * Each call expects exit code 0.
    */
   private static String run(HeadlessController.Command command, String... args) throws Exception {
      return CommandRun.run(0, command, args);
   }

   /**
    * Two pages, / and /cart, each made of one GET whose response is 20000 zero bytes of type
    * text/html.
    */
   private static HTTPTestCase testcase() {
      final HTTPTestCase testcase = new HTTPTestCase("shop");
      for (String path : new String[] {"/", "/cart"}) {
         final HttpTransaction t = new HttpTransaction();
         t.setRequest(new HttpRequest(new RequestLine("GET " + path + " HTTP/1.1"), new HeaderSet(new String[] {"Host: 127.0.0.1"}), null));
         t.setResponse(new HttpResponse(new StatusLine("HTTP/1.1 200 OK"), new HeaderSet(new String[] {"Content-Type: text/html"}),
               new MessageBody(new byte[20000])));
         final WebPage page = new WebPage();
         page.addTransaction(t);
         testcase.add(page);
      }
      return testcase;
   }

   /**
    * Stores the result of a test that two engines ran: in each of 3 periods each engine starts a user who
    * plays the first page (1 hit of 5000 bytes); the pages of period 2 fail with an error. A monitored
    * server reaches 50% then 95% CPU. Returns the result's name.
    */
   private static String storeResult(File file, boolean bandwidth_only) throws Exception {
      final WptRepository repository = WptRepository.createNewRepository(file);
      final HTTPTestCase testcase = testcase();
      repository.addTestcase(testcase);
      final LoadProfile profile = new LoadProfile("shop", new LoadProfileEntry(testcase), false);
      final MetricCollectionConfiguration collection = new MetricCollectionConfiguration();
      collection.setBandwidthMetricsOnly(bandwidth_only);
      profile.setMetricCollectionConfig(collection);
      final LoadtestResult result = new LoadtestResult(profile, repository, profile.getMetricCollectionConfig());
      // The server set takes the result's next free set ID; elapsed time and CPU are added in that
      // order, matching metrics 0 and 1 of the samples below.
      final ServerMetricDefinition server = new ServerMetricDefinition(result.getDefinition().getNextSetID(), "db1", ServerMonitorType.WP_BASIC);
      server.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
      server.addDefinition(PredefinedMetricDefinition.CPU_PCT);
      result.getDefinition().getServerDefinition().addServerDefinition(server);
      // Prepares the server's sets so that samples can be added to them.
      result.getMetricSetMap().prepareSets(server);

      final ProfileEntryMetricSetDefinition entry = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);
      final int page = entry.getPageStepMetricDefinitions().get(0).getSetId();
      // The metric set IDs of the transactions of the first page; that page has one transaction.
      final int[] transactions = entry.getPageTransactionToMetricSetIdMap()[0];
      final VUMetricsAccumulator[] engines = {new VUMetricsAccumulator(new VUConfigurationData(result), new ReplayContext(), null),
            new VUMetricsAccumulator(new VUConfigurationData(result), new ReplayContext(), null)};
      // ms converts milliseconds to the nanoseconds of System.nanoTime.
      final long start = System.currentTimeMillis(), ms = 1000000L;
      result.setStartTime(start);
      for (int period = 0; period < 3; period++) {
         for (VUMetricsAccumulator engine : engines) {
            engine.setStartTime(start);
            engine.userStarted(entry.getSetId());
            final long t0 = System.nanoTime();
            engine.startTestcase(entry.getSetId(), t0);
            engine.startPage(page, t0);
            for (int transaction : transactions) {
               engine.startTransaction(transaction, t0);
               // Each transaction lasts 100 + 50 × period ms: 100, 150 and 200 ms over the three
               // periods.
               engine.finishTransaction(transaction, FinishedUrl.create(t0, t0 + (100 + 50 * period) * ms, 5000), TransactionTerminationState.SUCCESS);
               engine.bytesRead(5000);
            }
            // The page passes in periods 0 and 2 and fails in period 1.
            engine.finishPage(page, t0, t0 + (100 + 50 * period) * ms, 5000, period != 1, true);
            if (period == 1)
               engine.recordError(new PlaybackError(engine == engines[0] ? 7000 : 8000, "cart is empty", transactions[0]));
            engine.finishTestcase(entry.getSetId(), t0, t0 + 200 * ms, 5000, true, true);
            // Takes one sample per engine at the end of each 5-second period, at 5000, 10000 and
            // 15000 ms, and adds it to the result.
            new VUSampler(5000, engine).sampleNow((period + 1) * 5000L).addSamplesToMetricSets(result.getMetricSetMap());
         }
         // Server sample: elapsed time in metric 0 and CPU in metric 1, 50% in the first two
         // periods and 95% in the last.
         final Sample cpu = new Sample(2);
         cpu.setMetric(0, (period + 1) * 5000L);
         cpu.setMetric(1, period == 2 ? 95f : 50f);
         result.getMetricSetMap().addSample(server.getSetId(), cpu, "db1");
      }
      // Stops 15 seconds after the start, at the end of the three periods.
      result.setStopTime(start + 15000);
      repository.addLoadtestResult(result);
      repository.save();
      repository.close();
      return result.getName();
   }

   private static String read(File folder, String page) throws Exception {
      return Files.readString(new File(folder, page).toPath());
   }

   @Test
   void reportShowsTheFiguresSlowestPagesErrorsServerChecksAndChartsOfTheResult() throws Exception {
      final File repository = new File(home, "test.wpt"), folder = new File(home, "report");
      final String name = storeResult(repository, false);
      final String output = run(HeadlessController::report, repository.getPath(), name, folder.getPath());
      // 2 engines × 3 periods give 6 users and 6 hits, since each page is one hit; period 1 fails
      // 2 pages and records 2 errors.
      assertTrue(output.contains("max users 6, hits 6, Total Pages Failed 2, errors 2"), output);

      final String summary = read(folder, "ExecutiveSummary.html");
      assertTrue(summary.contains("<td class=\"max-users\">6</td>"), summary);
      assertTrue(summary.contains("<td class=\"total-hits\">6</td>"), summary);
      assertTrue(summary.contains("<td class=\"total-failures\">2</td>"), summary);
      // The page's slowest time is 200 ms (period 2) and its average is 150 ms, from (100 + 150 +
      // 200) / 3.
      assertTrue(read(folder, "SlowestPages.html").contains("<td>(127.0.0.1)</td><td>0:00.200</td><td>0:00.150</td>"), read(folder, "SlowestPages.html"));
      assertTrue(read(folder, "Errors.html").contains("<td>cart is empty</td><td>2</td>"), read(folder, "Errors.html"));
      // The db1 row shows the 80 limit, the 95 peak and a failed check.
      assertTrue(read(folder, "Servers.html").matches("(?s).*<td>db1</td><td>[^<]+</td><td>80[^<]*</td><td>95[^<]*</td><td>.*failed.*"), read(folder, "Servers.html"));

      // every page opens from index.html, which shows every section; each chart image it links is written
      final String index = read(folder, "index.html");
      int charts = 0;
      for (String page : new String[] {"ExecutiveSummary", "UserCapacity", "PerformanceGoals", "SlowestPages", "Errors", "Servers",
            "DetailedMetrics", "Configuration", "Engines"}) {
         assertTrue(index.contains("href=\"" + page + ".html\"") && index.contains("id=\"" + page + "\""), page);
         final Matcher image = Pattern.compile("class=\"chart-image\"[^>]* src=\"([^\"]+)\"").matcher(read(folder, page + ".html"));
         while (image.find()) {
            final byte[] png = Files.readAllBytes(new File(folder, image.group(1)).toPath());
            // A PNG file's bytes 1 to 3 spell "PNG".
            assertEquals("PNG", new String(png, 1, 3), image.group(1));
            charts++;
         }
      }
      // Six chart images are counted across all the pages.
      assertEquals(6, charts);
      assertTrue(new File(folder, "logo.png").isFile() && new File(folder, "report.css").isFile());
   }

   @Test
   void reportOfAMissingResultReleasesTheRepository() throws Exception {
      final File repository = new File(home, "missing.wpt");
      storeResult(repository, false);
      // Asking for a result that does not exist exits with 1 and starts with "no result none".
      assertTrue(CommandRun.run(1, HeadlessController::report, repository.getPath(), "none", new File(home, "none").getPath()).startsWith("no result none"));
      // The listing after the failed report must succeed, so the repository is open again.
      run(HeadlessController::repo, "list", repository.getPath());
   }

   @Test
   void bandwidthOnlyResultLeavesOutTheSummaryCapacityGoalsSlowestPagesAndConfiguration() throws Exception {
      final File repository = new File(home, "bandwidth.wpt"), folder = new File(home, "bandwidth");
      // With bandwidth metrics only, five of the pages are not written.
      run(HeadlessController::report, repository.getPath(), storeResult(repository, true), folder.getPath());
      for (String page : new String[] {"ExecutiveSummary", "UserCapacity", "PerformanceGoals", "SlowestPages", "Configuration"})
         assertFalse(new File(folder, page + ".html").exists(), page);
      for (String page : new String[] {"index", "Errors", "Servers", "DetailedMetrics", "Engines"})
         assertTrue(new File(folder, page + ".html").exists(), page);
   }

   @Test
   void baselinePrintsTheBandwidthOfEachUserLevelOfTheTestPlan() throws Exception {
      final File file = new File(home, "baseline.wpt");
      final WptRepository repository = WptRepository.createNewRepository(file);
      repository.addTestcase(testcase());
      repository.save();
      repository.close();
      // a 6 minute test that adds 5 users every 2 minutes, from 5 users, up to 15 users
      final SystemProperties props = SystemProperties.getInstance();
      // Six minutes with an increment period of 2 minutes steps through 5, 10 and 15 users.
      props.setProperty("PlaybackDuration", "6");
      props.setProperty("PlaybackIncrementPeriod2", "2 MINUTES");
      final String output;
      try {
         output = run(HeadlessController::baseline, file.getPath(), "shop", "15");
      } finally {
         props.remove("PlaybackDuration");
         props.remove("PlaybackIncrementPeriod2");
      }
      // The one-user bandwidth must not start with 0.
      assertFalse(output.contains("one user: 0 "), output);
      final Matcher peak = Pattern.compile("(?m)^15 users: (.+)$").matcher(output);
      // The peak line repeats the figure printed for 15 users.
      assertTrue(peak.find() && output.contains("\npeak 15 users need " + peak.group(1) + ": "), output);
      // A line is printed for each user level up to the limit of 15, and none above it.
      assertTrue(output.contains("\n5 users: ") && output.contains("\n10 users: ") && !output.contains("\n20 users: "), output);
   }
}
