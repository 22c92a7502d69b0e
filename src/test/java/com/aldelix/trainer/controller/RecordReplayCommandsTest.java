/*
 * Exercises the record, replay, proxify, repo and browsers commands against a local site, and also
 * tests the cookie jar and the recorder's recording switch directly. The class setup starts a site
 * with three paths. The / path hands out a new session cookie and redirects; /home returns a gzip
 * page and logs each request path with its cookie; /save reads a form. Setup then records a
 * testcase named Shop through the record command. The record helper feeds the command's standard
 * input through a pipe, waits for the proxy port to be printed, browses through that port and then
 * writes a newline to end the recording. The command helper swaps HeadlessController.out for a
 * buffer during one call. The failing flag and the requests list are shared with the site
 * handlers, so tests set them before a replay and read them after.
 */
package com.aldelix.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.net.CookieJar;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.trainer.recorder.Recorder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;

class RecordReplayCommandsTest {

   @TempDir
   static File home;
   static HttpServer site;
   static String base;
   static File repository;
   /**
    * Each visit to / takes the next value as its sid cookie, so the recording made in setup got
    * sid=1.
    */
   static final AtomicInteger sessions = new AtomicInteger();
   /**
    * Written by the server's handler threads while the test thread clears and reads it, hence a
    * concurrent list.
    */
   static final List<String> requests = new CopyOnWriteArrayList<String>();
   /**
    * Volatile so that a handler thread sees the change the test thread makes before a replay.
    */
   static volatile boolean failing;

   /**
    * The browsing to record, given the recorder's proxy to send it through.
    */
   interface Client {
      void browse(Proxy proxy) throws Exception;
   }

   // The site: / opens a session (a new cookie each visit) and redirects to /home, a gzip-encoded,
   // chunked page that notes how it was asked for (500 while failing is set); /save takes a form.
   @BeforeAll
   static void start() throws Exception {
      CommandRun.start(home);
      site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      site.createContext("/", exchange -> {
         // Length -1 sends the 302 with no body.
         exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sessions.incrementAndGet() + "; Path=/");
         exchange.getResponseHeaders().add("Location", "/home");
         exchange.sendResponseHeaders(302, -1);
         exchange.close();
      });
      site.createContext("/home", exchange -> {
         requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
         exchange.getResponseHeaders().add("Content-Type", "text/html");
         exchange.getResponseHeaders().add("Content-Encoding", "gzip");
         // Length 0 makes the response chunked. While failing is set, the status is 500 but the
         // body is the same page.
         exchange.sendResponseHeaders(failing ? 500 : 200, 0);
         // Closing the gzip stream writes its trailer and closes the exchange's response stream,
         // which ends the exchange.
         try (GZIPOutputStream body = new GZIPOutputStream(exchange.getResponseBody())) {
            body.write("<html><head><title>Home</title></head></html>".getBytes(StandardCharsets.UTF_8));
         }
      });
      site.createContext("/save", exchange -> {
         exchange.getRequestBody().readAllBytes();
         final byte[] body = "saved".getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().add("Content-Type", "text/plain");
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      site.start();
      base = "http://127.0.0.1:" + site.getAddress().getPort();
      repository = new File(home, "shop.wpt");
      // An empty repository is saved first so that the record command has a file to add the
      // testcase to.
      WptRepository.createNewRepository(repository).save();

      // a user opens the site (the redirect followed with the session cookie) and sends a form
      record("Shop", proxy -> {
         final HttpURLConnection open = (HttpURLConnection) new URL(base + "/").openConnection(proxy);
         // The redirect is not followed, so the session cookie can be read from the 302 itself;
         // reading a header field sends the request.
         open.setInstanceFollowRedirects(false);
         // Only the name=value part before the first semicolon is sent back.
         final String cookie = open.getHeaderField("Set-Cookie").split(";")[0];
         final HttpURLConnection page = (HttpURLConnection) new URL(base + "/home").openConnection(proxy);
         // The cookie and the gzip request are set by hand so that the recording holds exactly
         // these headers.
         page.setRequestProperty("Cookie", cookie);
         page.setRequestProperty("Accept-Encoding", "gzip");
         page.getInputStream().readAllBytes();
         final HttpURLConnection form = (HttpURLConnection) new URL(base + "/save").openConnection(proxy);
         // With output enabled, writing the form body makes the request a POST.
         form.setDoOutput(true);
         form.setRequestProperty("X-Order", "17");
         // The form body is written as it is, with no content type set.
         form.getOutputStream().write("item=tea&count=2".getBytes(StandardCharsets.UTF_8));
         form.getInputStream().readAllBytes();
      });
   }

   @AfterAll
   static void stop() {
      site.stop(0);
   }

   static int command(HeadlessController.Command command, ByteArrayOutputStream output, String... args) throws Exception {
      // Auto-flush keeps the buffer current while the command prints, because the record helper
      // polls it from another thread.
      HeadlessController.out = new PrintStream(output, true);
      try {
         // HeadlessController.out is restored in finally, so a failing command does not leave
         // later output in this buffer.
         return command.run(args);
      } finally {
         HeadlessController.out = System.out;
      }
   }

   /** Runs the record command, lets the client browse through the proxy it prints, then presses Enter. */
   static void record(String name, Client client) throws Exception {
      // The pipe becomes standard input, so the record command waits on it until the test writes
      // the newline.
      final PipedOutputStream enter = new PipedOutputStream();
      final InputStream stdin = System.in;
      System.setIn(new PipedInputStream(enter));
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      final ExecutorService executor = Executors.newSingleThreadExecutor();
      try {
         // Run on a separate thread because the command blocks until Enter arrives on the pipe.
         final Future<Integer> recording = executor.submit(() -> command(HeadlessController::record, output, repository.getPath(), name, "0"));
         final Pattern port = Pattern.compile("port (\\d+) \\(HTTP\\)");
         Matcher matcher = port.matcher("");
         // Polls the output up to 100 times at 100 ms, about 10 seconds, for "port N (HTTP)". If
         // it never shows, group(1) below throws and the test fails.
         for (int i = 0; i < 100 && !(matcher = port.matcher(output.toString())).find(); i++)
            Thread.sleep(100);
         client.browse(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.parseInt(matcher.group(1)))));
         // The newline is the Enter that ends the recording.
         enter.write('\n');
         enter.flush();
         // Waits up to 30 seconds for the command to return exit code 0, with the command's output
         // as the failure message.
         assertEquals(0, recording.get(30, TimeUnit.SECONDS), output.toString());
      } finally {
         executor.shutdown();
         // The real standard input is put back even when recording fails.
         System.setIn(stdin);
      }
   }

   @Test
   void recordingStoresThePagesAndTheRequestsAsSent() throws Exception {
      final ByteArrayOutputStream listing = new ByteArrayOutputStream();
      assertEquals(0, command(HeadlessController::repo, listing, "list", repository.getPath()));
      assertTrue(listing.toString().contains("testcases:\n  Shop\n    "), listing.toString());

      final WptRepository repo = HeadlessController.openRepository(repository);
      final HTTPTestCase testcase = repo.getTestCase("Shop");
      repo.close();
      final List<HttpTransaction> transactions = new ArrayList<HttpTransaction>(testcase.getTransactions());
      final List<String> urls = new ArrayList<String>();
      for (HttpTransaction txn : transactions)
         urls.add(txn.getRequest().getFullURL(false));
      // The three requests are stored in the order sent, with their full URLs.
      assertEquals(List.of(base + "/", base + "/home", base + "/save"), urls);
      final HttpTransaction page = transactions.get(1);
      // The recorded page carries the first session's cookie, sid=1, as the client sent it.
      assertEquals("sid=1", page.getRequest().getHeaders().getHeaderValueByID(HeaderID.COOKIE));
      // The text content of the gzip-encoded response still contains the page title.
      assertTrue(page.getResponse().getTextContent().contains("<title>Home</title>"), page.getResponse().getTextContent());
      assertEquals("Home", testcase.getTitle(page));
      final HttpTransaction form = transactions.get(2);
      assertTrue(form.getRequest().getHeaders().toString().contains("X-Order: 17"), form.getRequest().getHeaders().toString());
      // Only the first getLength bytes of the body are turned into text.
      assertEquals("item=tea&count=2", new String(form.getRequest().getBody().peekBytes(), 0, form.getRequest().getBody().getLength(), StandardCharsets.UTF_8));
   }

   @Test
   void replayFollowsTheNewSessionAndStoresItsResult() throws Exception {
      // Cleared so the list holds only this replay's requests to /home.
      requests.clear();
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      assertEquals(0, command(HeadlessController::replay, output, repository.getPath(), "Shop"), output.toString());
      // Each replayed transaction prints its URL, status and time on its own line, such as "
      // .../home  200  35 ms", followed by the name the replay was stored under.
      assertTrue(output.toString().matches("(?s)replaying Shop .*\n  [^\n]*/home  200  \\d+ ms\n.*replay succeeded; stored as .*"), output.toString());
      // sent straight to the site (not in the proxy form it was recorded in), with the cookie of the
      // session that the replay opened, not the recorded one
      assertEquals(List.of("/home sid=" + sessions.get()), requests);

      final WptRepository repo = HeadlessController.openRepository(repository);
      final HTTPTestCase testcase = repo.getTestCase("Shop");
      repo.close();
      // The replay name is what follows "stored as ", which is 10 characters long.
      final String replay = output.toString().substring(output.toString().indexOf("stored as ") + 10).trim();
      assertTrue(testcase.getReplay(replay).getResult().getErrors().isEmpty());
      final HttpTransaction page = new ArrayList<HttpTransaction>(testcase.getReplay(replay).getTestcase().getTransactions()).get(1);
      assertTrue(page.getResponse().getTextContent().contains("<title>Home</title>"), page.getResponse().toString());
      // the preparation worked out that the page follows the redirect that set its cookie
      assertArrayEquals(new int[] {0}, new ArrayList<HttpTransaction>(testcase.getTransactions()).get(1).getPrerequisiteTransactionIndicies());
   }

   @Test
   void serverErrorsAndRefusedConnectionsAreErrorsOfTheReplay() throws Exception {
      // Makes /home answer 500; it is cleared in finally so later replays get 200 again.
      failing = true;
      final ByteArrayOutputStream failed = new ByteArrayOutputStream();
      try {
         assertEquals(1, command(HeadlessController::replay, failed, repository.getPath(), "Shop"));
      } finally {
         failing = false;
      }
      // The 500 is printed on the /home line and reported as one validation error against the
      // recorded 200.
      assertTrue(failed.toString().contains("/home  500  ")
            && failed.toString().contains("  ValidationError at " + base + "/home: The server answered with status 500 where 200 was recorded\n"
                  + "replay failed with 1 error(s)"), failed.toString());

      // A second site that answers 204 is recorded as Gone and then stopped, so its replay cannot
      // connect.
      final HttpServer gone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      gone.createContext("/", exchange -> {
         exchange.sendResponseHeaders(204, -1);
         exchange.close();
      });
      gone.start();
      final String url = "http://127.0.0.1:" + gone.getAddress().getPort() + "/";
      // getResponseCode sends the request through the recording proxy.
      record("Gone", proxy -> ((HttpURLConnection) new URL(url).openConnection(proxy)).getResponseCode());
      gone.stop(0);
      final ByteArrayOutputStream refused = new ByteArrayOutputStream();
      // The connection failure makes the replay exit with 1 and is reported as a network error at
      // the recorded URL.
      assertEquals(1, command(HeadlessController::replay, refused, repository.getPath(), "Gone"));
      assertTrue(refused.toString().contains("  NetworkError at " + url + ": Unable to connect to 127.0.0.1:"), refused.toString());
   }

   @Test
   void proxifiedStartLinesCarryTheProxyForm() throws Exception {
      final ByteArrayOutputStream direct = new ByteArrayOutputStream();
      // The "direct" form rewrites each start line to path form, such as "GET / HTTP/1.1".
      assertEquals(0, command(HeadlessController::proxify, direct, repository.getPath(), "Shop", "direct"));
      assertTrue(direct.toString().endsWith("\n  GET / HTTP/1.1\n  GET /home HTTP/1.1\n  POST /save HTTP/1.1\n"), direct.toString());
      final ByteArrayOutputStream proxied = new ByteArrayOutputStream();
      // With a proxy address given, the start lines carry the full URL instead, and the command
      // reports 3 changed requests.
      assertEquals(0, command(HeadlessController::proxify, proxied, repository.getPath(), "Shop", "127.0.0.1:3128"));
      assertTrue(proxied.toString().startsWith("3 request(s) changed")
            && proxied.toString().endsWith("\n  GET " + base + "/ HTTP/1.1\n  GET " + base + "/home HTTP/1.1\n  POST " + base + "/save HTTP/1.1\n"), proxied.toString());
   }

   @Test
   void firefoxProfileIsPointedAtTheRecorderAndRestoredAndChromeGetsItOnItsCommandLine() throws Exception {
      final File profile = new File(home, "profile");
      profile.mkdirs();
      final File prefs = new File(profile, "prefs.js");
      final String original = "user_pref(\"browser.startup.homepage\", \"about:blank\");\nuser_pref(\"network.proxy.type\", 0);\n";
      Files.writeString(prefs.toPath(), original);
      final File arguments = new File(home, "arguments");
      final File executable = new File(home, "browser");
      Files.writeString(executable.toPath(), "#!/bin/sh\necho \"$@\" > " + arguments + "\nexit 3\n");
      executable.setExecutable(true);

      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Registers the script as a "firefox" browser named Firefox whose profile folder holds
      // prefs.js.
      assertEquals(0, command(HeadlessController::browsers, output, "add", "firefox", "Firefox", executable.getPath(), profile.getPath()));
      // a second proxy keeps the settings from before the first
      for (int i = 0; i < 2; i++)
         assertEquals(0, command(HeadlessController::browsers, output, "proxy", "Firefox", "127.0.0.1:2525", "127.0.0.1:2526"));
      // The startup page is kept; manual proxy type 1 with HTTP on 2525 and SSL on 2526 replaces
      // type 0.
      assertEquals("user_pref(\"browser.startup.homepage\", \"about:blank\");\n"
            + "user_pref(\"network.proxy.http\", \"127.0.0.1\");\nuser_pref(\"network.proxy.http_port\", 2525);\n"
            + "user_pref(\"network.proxy.ssl\", \"127.0.0.1\");\nuser_pref(\"network.proxy.ssl_port\", 2526);\n"
            + "user_pref(\"network.proxy.type\", 1);\n", Files.readString(prefs.toPath()));
      assertEquals(0, command(HeadlessController::browsers, output, "restore", "Firefox"));
      // Restore gives back the file exactly as it was before the first proxy call.
      assertEquals(original, Files.readString(prefs.toPath()));

      assertEquals(0, command(HeadlessController::browsers, output, "add", "chrome", "Chromium", executable.getPath()));
      // "open" returns the launched process's exit code, 3 from the script.
      assertEquals(3, command(HeadlessController::browsers, output, "open", "Chromium", base + "/"));
      final String launched = Files.readString(arguments.toPath());
      // --no-sandbox is passed exactly when the tests run as root.
      assertEquals("root".equals(System.getProperty("user.name")), launched.contains(" --no-sandbox "), launched);
      // The "chrome" entry is launched incognito with a fresh user data folder under the temporary
      // directory, with both proxy ports on its command line and the URL last.
      assertTrue(launched.startsWith("--incognito --user-data-dir=" + new File(System.getProperty("java.io.tmpdir"), "PeltaNor_Chrome_"))
            && launched.endsWith(" --proxy-server=http=127.0.0.1:2525;https=127.0.0.1:2526 " + base + "/\n"), launched);
   }

   @Test
   void aCookieIsKeptOnlyForTheHostThatSetItOrADomainAboveIt() {
      // A Domain attribute that does not cover the host makes the cookie be dropped.
      assertNull(CookieJar.parseSetCookie("sid=1; Domain=other.example", "www.example.com", "/", 0));
      // A leading-dot Domain above the host is kept, and its stored domain has no dot.
      assertEquals("example.com", CookieJar.parseSetCookie("sid=1; Domain=.example.com", "www.example.com", "/", 0).getDomainString());
   }

   @Test
   void switchingRecordingOffWakesEveryWaiterAndARecordingStartedAgainAtOnceKeepsItsQueue() throws Exception {
      final Recorder recorder = new Recorder(0, 0, null);
      recorder.setRecording(true);
      final List<Thread> waiters = new ArrayList<Thread>();
      for (int i = 0; i < 2; i++) {
         final Thread waiter = new Thread(() -> {
            // Both threads block in waitUntilEndOfRecording until recording is switched off; an
            // interrupt just ends the thread.
            try {
               recorder.waitUntilEndOfRecording();
            } catch (InterruptedException e) {
            }
         });
         waiter.start();
         waiters.add(waiter);
      }
      // Busy-waits until each thread is parked, so switching off happens only after both are
      // waiting.
      for (Thread waiter : waiters)
         while (waiter.getState() != Thread.State.WAITING)
            Thread.sleep(10);
      final Semaphore completed = new Semaphore(0);
      // Releases one permit for each testcase the recorder reports as completed.
      recorder.addFactoryListener(new TestcaseFactoryListener() {
         public void testcaseStarted(final TestcaseFactory factory, final HTTPTestCase testcase) {
         }

         public void testcaseCompleted(final TestcaseFactory factory, final HTTPTestCase testcase) {
            completed.release();
         }
      });
      recorder.setRecording(false);
      // Switching off must wake both waiters within 10 seconds each.
      for (Thread waiter : waiters) {
         waiter.join(10000);
         assertFalse(waiter.isAlive());
      }
      assertTrue(completed.tryAcquire(30, TimeUnit.SECONDS));
      // Switched on, off and on again at once; the off in between still completes one testcase,
      // and the final off completes another.
      recorder.setRecording(true);
      recorder.setRecording(false);
      recorder.setRecording(true);
      assertTrue(completed.tryAcquire(30, TimeUnit.SECONDS));
      recorder.setRecording(false);
      assertTrue(completed.tryAcquire(30, TimeUnit.SECONDS));
   }

   @Test
   void restoringAFirefoxProfileKeepsItsManualProxyBesideAnOldAutoConfigUrl() throws Exception {
      final File profile = new File(home, "manual");
      profile.mkdirs();
      final File prefs = new File(profile, "prefs.js");
      // The profile already has an old autoconfig URL and a manual proxy on 3128 with type 1.
      Files.writeString(prefs.toPath(), "user_pref(\"network.proxy.autoconfig_url\", \"http://127.0.0.1/old.pac\");\n"
            + "user_pref(\"network.proxy.http\", \"127.0.0.1\");\nuser_pref(\"network.proxy.http_port\", 3128);\n"
            + "user_pref(\"network.proxy.type\", 1);\n");
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Uses the browser script path from the other test; only the profile is changed here.
      assertEquals(0, command(HeadlessController::browsers, output, "add", "firefox", "Manual", new File(home, "browser").getPath(), profile.getPath()));
      assertEquals(0, command(HeadlessController::browsers, output, "proxy", "Manual", "127.0.0.1:2525", "127.0.0.1:2526"));
      assertEquals(0, command(HeadlessController::browsers, output, "restore", "Manual"));
      final String restored = Files.readString(prefs.toPath());
      // After restore, the manual proxy on 3128 and type 1 are back.
      assertTrue(restored.contains("user_pref(\"network.proxy.http\", \"127.0.0.1\");\nuser_pref(\"network.proxy.http_port\", 3128);\n")
            && restored.contains("user_pref(\"network.proxy.type\", 1);"), restored);
   }
}
