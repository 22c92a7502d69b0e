package com.aldelix.trainer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.model.SystemProperties;
import com.sun.net.httpserver.HttpServer;

import helpdesk.SupportDeskServer;

class SupportCommandTest {

   /**
    * Static, so both tests share one folder, and CommandRun.start runs on it once before either
    * test.
    */
   @TempDir
   static File home;

   @BeforeAll
   static void start() throws Exception {
      CommandRun.start(home);
   }

   /**
    * Returns the command's exit code and puts its printed text into output[0]. The text is stored
    * in the finally block, so it is available even when the command throws.
    */
   private static int support(int port, String[] output, String... args) throws Exception {
      SystemProperties.getInstance().setProperty("SupportRequestFormHost", "http://127.0.0.1:" + port);
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The command prints through a static field, so swapping it here captures its messages;
      // tests that share this field must not run at the same time.
      HeadlessController.out = new PrintStream(bytes, true);
      try {
         return HeadlessController.support(args);
      } finally {
         // Restores standard output so that later printing is not captured into this test's
         // buffer.
         HeadlessController.out = System.out;
         output[0] = bytes.toString();
      }
   }

   @Test
   void ticketWithItsAttachmentsReachesTheSupportDesk() throws Exception {
      final File log = new File(home, "diagnostic.log");
      Files.writeString(log.toPath(), "replay stopped at page 3\n");
      final File page = new File(home, "login.html");
      Files.writeString(page.toPath(), "<html>500</html>");
      final File tickets = new File(home, "desk");
      // Port 0 lets the system pick a free port, which is read back from the server's address when
      // the command is called.
      final HttpServer desk = SupportDeskServer.start(tickets, 0);
      final String[] output = new String[1];
      try {
         // The subject holds a newline, and the ticket check below expects it as a single space.
         // The failure message output[0] is evaluated after support returns, so it shows the
         // captured text.
         assertEquals(0, support(desk.getAddress().getPort(), output, "tester@example.com", "Replay fails\non login",
               "The login page answers 500.", log.getPath(), page.getPath()), output[0]);
      } finally {
         // Stopped in finally so the server and its port are released even when the assertion
         // fails.
         desk.stop(0);
      }
      assertTrue(output[0].contains("200 OK"), output[0]);
      final Properties ticket = new Properties();
      // The first ticket is expected under ticket-1, with the form fields in ticket.properties
      // under their helpdesk_ticket[...] names and each attachment under its own file name.
      try (FileInputStream in = new FileInputStream(new File(tickets, "ticket-1/ticket.properties"))) {
         ticket.load(in);
      }
      assertEquals("tester@example.com", ticket.getProperty("helpdesk_ticket[email]"));
      assertEquals("Replay fails on login", ticket.getProperty("helpdesk_ticket[subject]"));
      assertEquals("The login page answers 500.", ticket.getProperty("helpdesk_ticket[description]"));
      assertEquals("replay stopped at page 3\n", Files.readString(new File(tickets, "ticket-1/attachments/diagnostic.log").toPath()));
      assertEquals("<html>500</html>", Files.readString(new File(tickets, "ticket-1/attachments/login.html").toPath()));
   }

   @Test
   void commandFailsWhenTheSupportDeskRefusesTheTicket() throws Exception {
      final HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      refusing.createContext("/", exchange -> {
         // A length of -1 sends the 401 with no body.
         exchange.sendResponseHeaders(401, -1);
         exchange.close();
      });
      refusing.start();
      final String[] output = new String[1];
      try {
         assertEquals(1, support(refusing.getAddress().getPort(), output, "tester@example.com", "Subject", "Text"));
      } finally {
         refusing.stop(0);
      }
      assertTrue(output[0].contains("401"), output[0]);
   }
}
