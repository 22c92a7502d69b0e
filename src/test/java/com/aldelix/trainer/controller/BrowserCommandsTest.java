/*
 * Drives HeadlessController commands end to end against a small local site started once for the
 * class, in a temporary home passed to CommandRun. Each test runs a command through command(),
 * which points the shared HeadlessController.out at a buffer, and then checks the exit code, the
 * printed text and the recorder's step tree. The serve tests check the web service hub and its
 * binding to a port, and the two Chromium tests run only where Chromium and chromedriver are
 * installed. The tests share static state: the web controller port property, the request log, the
 * act_as_user switch and the single recorder.
 */
package com.aldelix.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.realbrowsers.model.actions.HandleAlertAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.realbrowsers.recording.RealBrowserTestcaseBuilder;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.repository.WptRepository;
import com.peltanor.wptwebservice.WebServiceHub;
import com.sun.net.httpserver.HttpServer;

class BrowserCommandsTest {

   /**
    * Static, so JUnit creates one folder for the whole class; it is passed to CommandRun.start and
    * holds the .wpt files of the Chromium tests.
    */
   @TempDir
   static File home;

   static HttpServer site;
   static String url;
   /**
    * Path and query of each request the site receives. It is a copy-on-write list because the
    * server's thread adds to it while a test thread reads and clears it.
    */
   static final List<String> requests = new CopyOnWriteArrayList<String>();
   /**
    * Volatile, because the server's thread reads it while a test thread sets it.
    */
   static volatile boolean act_as_user;

   // The site: a form page, which acts as the user (types Ada and presses the button) while
   // act_as_user is set, the page the form goes to, and a page that opens an alert.
   @BeforeAll
   static void start() throws Exception {
      CommandRun.start(home);
      // The port-in-use test overrides this property and sets it back to "0" in its finally block,
      // so the other tests see "0" in any order.
      SystemProperties.getInstance().setProperty(SystemProperties.WEB_CONTROLLER_UI_PORT, "0");
      // Port 0 lets the system choose a free loopback port, and a backlog of 0 means the system
      // default.
      site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      site.createContext("/", exchange -> {
         requests.add(exchange.getRequestURI().toString());
         String page = "<title>Greeting</title><form action='/hello'><input name='name' id='name'><button id='go'>Go</button></form>";
         // /hello is the form's target, and because the form uses GET the typed name arrives as
         // ?name=Ada. /alert opens a dialog, and every other path serves the form. While
         // act_as_user is set, the form page waits 1500 ms, then clicks the field, sets it to Ada
         // and fires a bubbling change event, and clicks Go 300 ms after that.
         if (exchange.getRequestURI().getPath().equals("/hello")) page = "<title>Hello</title><p>Hello</p>";
         else if (exchange.getRequestURI().getPath().equals("/alert")) page = "<title>Alerted</title><script>alert('hi')</script>";
         else if (act_as_user) page += "<script>setTimeout(function () { var name = document.getElementById('name');"
               + " name.click(); name.value = 'Ada'; name.dispatchEvent(new Event('change', {bubbles: true}));"
               + " setTimeout(function () { document.getElementById('go').click(); }, 300); }, 1500);</script>";
         // The length sent in the headers is the UTF-8 byte count, which matches what is then
         // written.
         final byte[] body = page.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      site.start();
      // Keeps the trailing slash; the alert test appends "alert", and the recording test expects
      // "Go to" followed by exactly this string.
      url = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
   }

   @AfterAll
   static void stop() {
      // A delay of 0 stops the site without waiting for open exchanges to finish.
      site.stop(0);
   }

   /**
    * Builds a fresh client for each call and reads the body as a String; callers check either the
    * body or the status.
    */
   private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
      return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
   }

   /**
    * Renders a step tree as text with one description per line, each level indented two more
    * spaces than its parent. For example, with indent "  " a page step Find and its child Type
    * step come out as "  Find\n    Type ...".
    */
   private static String describe(List<Step> steps, String indent) {
      final StringBuilder text = new StringBuilder();
      for (Step step : steps)
         text.append(indent).append(step.getDescription()).append('\n').append(describe(step.getChildSteps(), indent + "  "));
      return text.toString();
   }

   /**
    * Runs the command with HeadlessController.out pointed at the buffer (autoflush on) and returns
    * its exit code. The finally block restores System.out even when the command throws, so later
    * commands do not print into a stale buffer.
    */
   private static int command(HeadlessController.Command command, ByteArrayOutputStream output, String... args) throws Exception {
      HeadlessController.out = new PrintStream(output, true);
      try {
         return command.run(args);
      } finally {
         HeadlessController.out = System.out;
      }
   }

   @Test
   void serveAnswersTheDashboardAndTurnsPostedBrowserEventsIntoSteps() throws Exception {
      // serve returns -1 here and leaves the hub running, which the next line relies on; the outer
      // finally stops the hub so later tests start with none.
      assertEquals(-1, command(HeadlessController::serve, new ByteArrayOutputStream()));
      try {
         final String base = "http://127.0.0.1:" + WebServiceHub.getInstance().getPort();
         final String index = send(HttpRequest.newBuilder(URI.create(base + "/dashboard/"))).body();
         assertTrue(index.contains("<title>"), index);
         // Any other /dashboard/ path, such as a result id, answers with the same index page,
         // while app.js gives 404.
         assertEquals(index, send(HttpRequest.newBuilder(URI.create(base + "/dashboard/results/7"))).body());
         assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "/dashboard/app.js"))).statusCode());

         final RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();
         // Recording is switched off in the finally block so that a failed assertion does not
         // leave the shared recorder recording.
         recorder.setRecording(true);
         try {
            // The events are written with single quotes, and each ' is replaced by a double quote
            // before posting so the server receives JSON.
            for (String event : new String[] {
                  "{'type':'onCommitted','url':'http://127.0.0.1/find','transitionType':'typed'}",
                  "{'type':'onLoad','url':'http://127.0.0.1/find','title':'Find'}",
                  "{'type':'change','url':'http://127.0.0.1/find','target_element':{'tagName':'INPUT','attributes':{'name':'q'},'value':'shoes'}}",
                  "{'type':'click','url':'http://127.0.0.1/find','target_element':{'tagName':'BUTTON','attributes':{},'text':'Search'}}",
                  "{'type':'click','url':'http://127.0.0.1/find','target_element':{'tagName':'A','attributes':{'id':'hidden'},'visible':false}}" }) {
               // Every one of these events is answered OK, including the click on an element
               // marked visible false.
               assertEquals("OK", send(HttpRequest.newBuilder(URI.create(base + "/rbi/be/"))
                     .POST(HttpRequest.BodyPublishers.ofString(event.replace('\'', '"')))).body());
            }
            // A scroll event that carries no other field is answered FAIL.
            assertEquals("FAIL", send(HttpRequest.newBuilder(URI.create(base + "/rbi/be/"))
                  .POST(HttpRequest.BodyPublishers.ofString("{\"type\":\"scroll\"}"))).body());
         } finally {
            recorder.setRecording(false);
         }
         // Expected tree: the typed navigation gives "Go to", onLoad gives a page step titled
         // Find, the change becomes a Type step keyed on name=q, and the button is found by an
         // XPath over its text. The invisible link's click adds no step.
         assertEquals("  Go to http://127.0.0.1/find\n  Find\n    Type \"shoes\" into name=q\n"
               + "    Click xpath=//button[normalize-space(.)='Search']\n", describe(recorder.getTestcase().getChildSteps(), "  "));
      } finally {
         WebServiceHub.stop();
      }
   }

   @Test
   void serveOnAPortInUseStopsItsServerAndEndsWith1() throws Exception {
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The socket holds the port for the whole try block, so the hub cannot bind to it.
      try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         SystemProperties.getInstance().setProperty(SystemProperties.WEB_CONTROLLER_UI_PORT, String.valueOf(taken.getLocalPort()));
         // Run through HeadlessController.run, the bind failure is printed as "serve failed: "
         // plus its message, and the exit code is 1 instead of a thrown exception.
         assertEquals(1, command((args) -> HeadlessController.run("serve", HeadlessController::serve, args), output));
         assertEquals("serve failed: Failed to bind to /127.0.0.1:" + taken.getLocalPort() + "\n", output.toString());
      } finally {
         SystemProperties.getInstance().setProperty(SystemProperties.WEB_CONTROLLER_UI_PORT, "0");
      }
      // After the failed start, no hub is registered and no thread named with the qtp prefix of
      // Jetty's thread pool is left running.
      assertEquals(null, WebServiceHub.getInstance());
      assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("qtp")));
   }

   @Test
   void recordedClickAndTypingReplayInHeadlessChromium() throws Exception {
      // Skipped unless Chromium and chromedriver are installed at these paths.
      assumeTrue(new File("/usr/bin/chromium").exists() && new File("/usr/bin/chromedriver").exists());
      final File repository = new File(home, "site.wpt");
      WptRepository.createNewRepository(repository).save();

      // A pipe replaces System.in, so the test can send Enter to the recording once the clicks
      // have been captured.
      final PipedOutputStream enter = new PipedOutputStream();
      final InputStream stdin = System.in;
      System.setIn(new PipedInputStream(enter));
      act_as_user = true;
      final ByteArrayOutputStream recording_output = new ByteArrayOutputStream();
      final ExecutorService executor = Executors.newSingleThreadExecutor();
      // The recording runs on another thread because it waits for input, while this thread watches
      // the shared recorder.
      final Future<Integer> recording = executor.submit(() ->
            command(HeadlessController::recordBrowser, recording_output, repository.getPath(), "Greeting", url));
      // Polls every 200 ms for up to 60 s, until the recorded steps include "Click id=go" from the
      // page script or the command ends early.
      final long deadline = System.currentTimeMillis() + 60000;
      while (!recording.isDone() && System.currentTimeMillis() < deadline
            && (RealBrowserRecorder.getInstance().getTestcase() == null
                  || !describe(RealBrowserRecorder.getInstance().getTestcase().getChildSteps(), "").contains("Click id=go")))
         Thread.sleep(200);
      enter.write('\n');
      enter.flush();
      // The exit code must be 0 within 60 s; otherwise the recording's output is shown with the
      // failure.
      assertEquals(0, recording.get(60, TimeUnit.SECONDS), recording_output.toString());
      executor.shutdown();
      System.setIn(stdin);
      final String recorded = recording_output.toString();
      assertTrue(recorded.contains("  Go to " + url + "\n  Greeting\n") && recorded.contains("    Type \"Ada\" into id=name\n    Click id=go\n"), recorded);

      // The user script is switched off and the log cleared, so a /hello?name=Ada request can come
      // only from the replay typing Ada and clicking Go.
      act_as_user = false;
      requests.clear();
      final ByteArrayOutputStream replay_output = new ByteArrayOutputStream();
      assertEquals(0, command(HeadlessController::replay, replay_output, repository.getPath(), "Greeting"), replay_output.toString());
      assertTrue(replay_output.toString().endsWith("replay succeeded\n"), replay_output.toString());
      assertTrue(requests.contains("/hello?name=Ada"), requests.toString());
      final WptRepository stored = HeadlessController.openRepository(repository);
      // The testcase read back from the repository file must report its last replay as successful.
      assertTrue(((SteppedTestcase) stored.getBrowserTestcase("Greeting")).lastReplayIsSuccessful());
      stored.close();
   }

   @Test
   void alertIsAcceptedAndAFailedVerificationFailsTheReplay() throws Exception {
      assumeTrue(new File("/usr/bin/chromium").exists() && new File("/usr/bin/chromedriver").exists());
      // Builds the testcase from events instead of a recording: open /alert, accept the dialog,
      // then check the title twice. The second check, Greeting, cannot match the alert page.
      final RealBrowserTestcaseBuilder builder = new RealBrowserTestcaseBuilder();
      builder.processEvent(RecordedBrowserEvent.parseEvent("{\"type\":\"onCommitted\",\"url\":\"" + url + "alert\",\"transitionType\":\"typed\"}"));
      builder.addStep(new SingleActionStep(new HandleAlertAction(HandleAlertAction.AlertResponse.ACCEPT)));
      for (String title : new String[] { "Alerted", "Greeting" })
         builder.processEvent(RecordedBrowserEvent.parseEvent("{\"type\":\"add_verify\",\"verify_type\":\"page_title\",\"title\":\"" + title + "\"}"));
      final SteppedTestcase testcase = builder.getTestcase();
      testcase.setName("Alert");
      final File file = new File(home, "alert.wpt");
      final WptRepository repository = WptRepository.createNewRepository(file);
      repository.addBrowserTestcase(testcase);
      repository.save();
      repository.close();

      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      // The failed Greeting check makes replay end with 1.
      assertEquals(1, command(HeadlessController::replay, output, file.getPath(), "Alert"));
      final String[] lines = output.toString().split("\n");
      // Keeps only the step-event lines, which start with "  Step". It requires in order: the
      // dialog step completed, the Alerted check completed, and the Greeting check failed.
      final String steps = String.join("\n", Arrays.stream(lines).filter(line -> line.startsWith("  Step")).toArray(String[]::new));
      assertTrue(steps.matches("(?s).*StepStarted Handle dialog\n  StepCompleted .*"
            + "StepStarted Verify[^\n]*Alerted[^\n]*\n  StepCompleted .*"
            + "StepStarted Verify[^\n]*Greeting[^\n]*\n  StepFailed .*"), output.toString());
      // The last line of output gives the number of errors.
      assertEquals("replay failed with 1 error(s)", lines[lines.length - 1]);
   }
}
