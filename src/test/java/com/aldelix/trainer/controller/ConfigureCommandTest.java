/*
 * Records a three-request visit to a local HTTP server whose session values change at each login,
 * stores it with an empty testcase in a repository, and checks the trace, replay, configure and
 * proxify commands against it. start() writes two rule files, starts the controller and the
 * server, then records through the Recorder's proxy. answer() keeps the latest cookie, form token,
 * nonce and bearer token in static fields, and record() reads them to build each next request.
 * Every replay logs in again and gets new values, so the recorded ones are refused until configure
 * assigns fields that carry the fresh values.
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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class ConfigureCommandTest {

   @TempDir
   static File home;
   static HttpServer site;
   static File repository;
   /**
    * The seed is not fixed, so each run issues different session values.
    */
   static final Random random = new Random();
   // what the site issued on the last visit of /login (and /submit)
   static String sid, csrf, nonce, bearer;

   @BeforeAll
   static void start() throws Exception {
      final File dfc = new File(home, "prefs/dfc");
      dfc.mkdirs();
      // a custom rule of the user, built from the template shipped in config/dfc_templates, and a broken one
      Files.writeString(new File(dfc, "script_nonce.properties").toPath(), "detector=sread\nsearch.metapattern=vq\nmetapattern.template=javascript.properties\n");
      Files.writeString(new File(dfc, "broken.properties").toPath(), "detector=sread\n");
      // Both rule files are written before the controller starts, so they are in place when it
      // starts.
      CommandRun.start(home);

      // Port 0 lets the system choose a free port; record() reads it back through getAddress.
      site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      site.createContext("/", ConfigureCommandTest::answer);
      site.start();
      repository = new File(home, "site.wpt");
      // The repository gets the recorded 'session' testcase and an 'empty' one without pages for
      // the refusal test, and is saved and closed so the commands open it from the file.
      final WptRepository repo = WptRepository.createNewRepository(repository);
      repo.addTestcase(record());
      repo.addTestcase(new HTTPTestCase("empty"));
      repo.save();
      repo.close();
   }

   @AfterAll
   static void stop() {
      site.stop(0);
   }

   /** A new value of 18 to 34 characters (so the length of a form changes), some of which a form must encode. */
   static String fresh() {
      // 12 to 23 random bytes give 16 to 32 Base64 characters, and the added '/' and '+' make 18
      // to 34; for example, 12 bytes give 16 characters, then 18.
      final byte[] bytes = new byte[12 + random.nextInt(12)];
      random.nextBytes(bytes);
      return "/" + Base64.getEncoder().encodeToString(bytes) + "+";
   }

   /**
    * /login issues a session cookie, a form token and a script nonce; /submit takes the form with the cookie and issues
    * a bearer token; /api/data wants the cookie, the bearer token and the nonce.
    */
   static synchronized void answer(final HttpExchange exchange) throws java.io.IOException {
      // synchronized so the shared static values are read and replaced by one exchange at a time.
      final String path = exchange.getRequestURI().getPath();
      // String.valueOf turns a missing Cookie header into the text "null", so the contains checks
      // need no null test.
      final String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
      int status = 200;
      String type = "text/html", body = "";
      if (path.equals("/login")) {
         sid = fresh();
         csrf = fresh();
         nonce = fresh();
         // Clearing the bearer token means /api/data can succeed only after a /submit that follows
         // this login.
         bearer = null;
         exchange.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
         body = "<html><head><title>Login</title><script>var nonce = \"" + nonce + "\";</script></head><body><form method=\"post\" action=\"/submit\">"
               + "<input type=\"hidden\" name=\"csrf\" value=\"" + csrf + "\"><input name=\"user\"></form></body></html>";
      } else if (path.equals("/submit")) {
         final String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
         final Matcher sent = Pattern.compile("csrf=([^&]*)").matcher(form);
         // The token is taken from the raw body and URL-decoded before comparing, since record()
         // encodes it; a cookie without the latest SID or a mismatching token gets 403.
         if (cookie.contains("SID=" + sid) && sent.find() && csrf.equals(URLDecoder.decode(sent.group(1), StandardCharsets.UTF_8))) {
            bearer = fresh();
            type = "application/json";
            body = "{\"access_token\":\"" + bearer + "\",\"token_type\":\"Bearer\"}";
         } else
            status = 403;
      } else if (!cookie.contains("SID=" + sid) || !("Bearer " + bearer).equals(exchange.getRequestHeaders().getFirst("Authorization"))
            || !nonce.equals(exchange.getRequestHeaders().getFirst("X-Nonce")))
         status = 401;
      final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", type);
      // The refusals and /api/data have empty bodies, and a length of -1 tells HttpServer that no
      // body follows.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
   }

   /** Records a visit of a client that does what a browser and the site's script would do. */
   static HTTPTestCase record() throws Exception {
      final HTTPTestCase testcase = new HTTPTestCase("session");
      final Recorder recorder = new Recorder(0, 0, null);
      recorder.start();
      recorder.setTestcase(testcase);
      // The counter is attached before recording starts, so every finished transaction is counted.
      final Semaphore examined = CommandRun.examined(recorder);
      recorder.setRecording(true);
      // The Recorder was created with port 0, so its actual HTTP port is read back for the proxy.
      final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", recorder.getHttpPort()));
      final String base = "http://127.0.0.1:" + site.getAddress().getPort();
      HttpURLConnection connection = (HttpURLConnection) new URL(base + "/login").openConnection(proxy);
      connection.getInputStream().readAllBytes();
      // The cookie is built from the sid that answer() stored, since the server runs in this JVM.
      final String cookie = "SID=" + sid;
      connection = (HttpURLConnection) new URL(base + "/submit").openConnection(proxy);
      connection.setDoOutput(true);
      connection.setRequestProperty("Cookie", cookie);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // The token is URL-encoded because fresh() values contain '/' and '+'.
      connection.getOutputStream().write(("csrf=" + URLEncoder.encode(csrf, StandardCharsets.UTF_8) + "&user=alice").getBytes(StandardCharsets.UTF_8));
      connection.getInputStream().readAllBytes();
      // The nonce goes into both the query and the X-Nonce header; proxify later shows this query
      // with its recorded value.
      connection = (HttpURLConnection) new URL(base + "/api/data?nonce=" + URLEncoder.encode(nonce, StandardCharsets.UTF_8)).openConnection(proxy);
      connection.setRequestProperty("Cookie", cookie);
      connection.setRequestProperty("Authorization", "Bearer " + bearer);
      connection.setRequestProperty("X-Nonce", nonce);
      // Reading the status completes the third request, and endRecording then waits for all three
      // to be examined.
      assertEquals(200, connection.getResponseCode());
      CommandRun.endRecording(recorder, examined, 3);
      return testcase;
   }

   @Test
   void aReplayFailsUntilTheSessionValuesAreConfiguredAndTheTraceNamesTheSourceOfTheFormToken() throws Exception {
      final String path = repository.getPath();
      // Before any replay, trace has no failure to show and ends with 1.
      assertEquals("no failed replay of session\n", run(1, HeadlessController::trace, path, "session"));
      final String failed = run(1, HeadlessController::replay, path, "session");
      // The replay logs in again, so the recorded form token no longer matches and /submit answers
      // 403 where 200 was recorded.
      assertTrue(failed.contains("replay failed with 2 error(s)") && failed.contains("answered with status 403 where 200 was recorded"), failed);

      final String trace = run(0, HeadlessController::trace, path, "session");
      // The section from 'failed: POST' up to 'failed: GET' covers only /submit, so the check on
      // the csrf source applies to that request.
      final String submit = trace.substring(trace.indexOf("failed: POST"), trace.indexOf("failed: GET"));
      assertTrue(submit.matches("(?s).*\n  csrf:\n    c1  Value matches an earlier server-emitted response body token at Page 0, Transaction 0\\..*"), trace);

      final String assigned = run(0, HeadlessController::configure, path, "session");
      assertTrue(assigned.contains("csrf = ") && assigned.contains("FormFieldValueAssignment[input 'csrf' #1 of GET"), assigned);
      assertTrue(assigned.contains("Authorization = Bearer ") && assigned.contains("BearerTokenExtractionAssignment['\"access_token\""), assigned);
      assertTrue(assigned.contains("X-Nonce = ") && assigned.contains("StickyRegExExtractionAssignment['var\\s+(\\w+)"), assigned);
      // Four fields are assigned, three of which are checked by name: the form token from the
      // login page's input, the bearer token from the JSON access_token, and the nonce through a
      // sticky regular expression on the script.
      assertTrue(assigned.endsWith("assigned 4 field(s) of session\n"), assigned);
      assertTrue(run(0, HeadlessController::replay, path, "session").contains("replay succeeded"));
      // the start lines show a configured field with its recorded value
      final String proxified = run(0, HeadlessController::proxify, path, "session", "direct");
      // The start line of /api/data keeps the recorded nonce, percent-encoded, so it begins with
      // %2F for the leading '/'.
      assertTrue(proxified.matches("(?s).*\n  GET /api/data\\?nonce=%2F\\S+ HTTP/1.1\n"), proxified);

      // a second run replaces what the first one added
      run(0, HeadlessController::configure, path, "session");
      final WptRepository repo = HeadlessController.openRepository(repository);
      final int extractors = repo.getTestCase("session").getPage(0).getTransaction(0).getExtractors().size();
      repo.close();
      // The login transaction holds two extractors after the second run, which shows the
      // extractors were not doubled.
      assertEquals(2, extractors);
      assertTrue(run(0, HeadlessController::replay, path, "session").contains("replay succeeded"));
   }

   @Test
   void anUnknownOrEmptyTestcaseIsRefused() throws Exception {
      assertEquals("no testcase shop in " + repository.getPath() + "\n", run(1, HeadlessController::configure, repository.getPath(), "shop"));
      // An unknown name and a testcase with no pages both end with 1, each with a one-line
      // message.
      assertEquals("unable to configure empty: The testcase empty has no pages to replay\n", run(1, HeadlessController::configure, repository.getPath(), "empty"));
   }
}
