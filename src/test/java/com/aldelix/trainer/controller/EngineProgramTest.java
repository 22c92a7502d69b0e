/*
 * Starts the load engine program as a separate JVM with its own user home and settings, waits for
 * its ready line, then checks it from this JVM over UDP, over RMI, through the controller's
 * commands and through the files it writes. Its settings send the engine's licence-monitor
 * messages to a UDP socket opened here and put its RMI registry on a port found free just before.
 * The process, that port and that socket are held in static fields and shared by every test.
 * Afterwards 'exit' is sent to the engine's input, and the process is destroyed if it has not
 * ended within 20 seconds.
 */
package com.aldelix.trainer.controller;

import static com.aldelix.trainer.controller.CommandRun.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.RemotePlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.AgentApplication;

/**
 * The load engine program, started as its own process on a free registry port with its settings pointing the
 * licence-monitor announcement at this machine.
 */
class EngineProgramTest {

   @TempDir
   static File home;
   static Process engine;
   static int port;
   static DatagramSocket licmon;

   /**
    * The 60-second limit runs on a separate thread, so an engine that never prints its ready line
    * fails the class instead of blocking the run.
    */
   @BeforeAll
   @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
   static void startEngine() throws Exception {
      final File prefs = new File(home, "controller");
      prefs.mkdirs();
      Files.writeString(new File(prefs, "system.properties").toPath(), "LicmonAddress=127.0.0.1\n");
      System.setProperty("PreferencesFileLocation", prefs.getPath());
      System.setProperty("WorkspaceLocation", new File(home, "workspace").getPath());
      // The controller is set up like CommandRun.start, but its preferences go under 'controller'
      // so they stay apart from the engine's.
      HeadlessController.start();

      licmon = new DatagramSocket(0, InetAddress.getLoopbackAddress());
      // receive() waits at most 30 seconds for the announcement.
      licmon.setSoTimeout(30000);
      try (ServerSocket free = new ServerSocket(0)) {
         // Binding port 0 and closing the socket again gives a port that is free at this moment,
         // used for the engine's registry.
         port = free.getLocalPort();
      }
      // This folder under the engine's user home, set by -Duser.home below, is where the
      // certificate test finds the engine's files.
      final File engine_prefs = new File(home, "engine/PeltaNor7/.metadata/.plugins/com.dalvinia.util");
      engine_prefs.mkdirs();
      Files.writeString(new File(engine_prefs, "system.properties").toPath(),
            "LicmonAddress=127.0.0.1\nLicmonPort=" + licmon.getLocalPort() + "\nRmiRegistryPort=" + port + "\nRmiEnginePort=0\n");

      // the classes of this test run: the class path, and under a launcher that loads them itself, its loader's
      final StringBuilder classpath = new StringBuilder(System.getProperty("java.class.path"));
      // Under a launcher whose loader is a URLClassLoader, its URLs are added to the class path so
      // the child JVM can load the engine and everything it uses.
      if (EngineProgramTest.class.getClassLoader() instanceof URLClassLoader)
         for (final URL url : ((URLClassLoader) EngineProgramTest.class.getClassLoader()).getURLs())
            classpath.append(File.pathSeparator).append(new File(url.toURI()));
      // redirectErrorStream merges the error output into the one stream read below.
      engine = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + new File(home, "engine"),
            "-cp", classpath.toString(), RemotePlaybackEngine.class.getName())
            .directory(home).redirectErrorStream(true).start();
      final BufferedReader console = new BufferedReader(new InputStreamReader(engine.getInputStream(), StandardCharsets.UTF_8));
      String line;
      // Reading stops at the ready line, or at end of stream when the process exits; a null line
      // then means it ended early.
      while ((line = console.readLine()) != null && !line.endsWith("Load engine ready"))
         ;
      assertTrue(line != null, "the engine program ended before it was ready");
   }

   @AfterAll
   static void stopEngine() throws Exception {
      // 'exit' goes to the engine's standard input and is flushed before waiting.
      engine.getOutputStream().write("exit\n".getBytes());
      engine.getOutputStream().flush();
      if (!engine.waitFor(20, TimeUnit.SECONDS))
         engine.destroy();
      licmon.close();
   }

   @Test
   void theEngineAnnouncesItselfAndAnswersForBothNamesOverRmi() throws Exception {
      final DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
      licmon.receive(packet);
      // ISO-8859-1 maps every byte to one character, and the text must contain ENGINE and the
      // registry port.
      final String announcement = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
      assertTrue(announcement.contains("ENGINE") && announcement.contains(Integer.toString(port)), announcement);

      // Both names must be bound in the registry on that port.
      assertTrue(Arrays.asList(LocateRegistry.getRegistry("127.0.0.1", port).list()).containsAll(Arrays.asList("WPEngine", "PeltaNorAgentApplication")));
      final iPlaybackEngine remote = RemotePlaybackEngine.getInstance("127.0.0.1", port, null);
      assertEquals(EngineStatus.IDLE, remote.getStatus());
      assertTrue(remote.getRemainingCapacity() > 0 && remote.getName() != null);
      // The version the engine reports must match this controller's engine version.
      assertEquals(SystemProperties.getInstance().getEngineVersion().toString(), AgentApplication.getVersion(RemotePlaybackEngine.getAgentControl("127.0.0.1", port, null)));
   }

   @Test
   void aClientCertificateNamedByTheControllersFolderIsWrittenToTheEnginesFolder() throws Exception {
      final iPlaybackEngine remote = RemotePlaybackEngine.getInstance("127.0.0.1", port, null);
      // The path is built from the controller's default preferences location, yet the file is
      // found below the engine's own preferences folder.
      remote.sendFile(new byte[] {1, 2, 3}, SystemProperties.resolveDirectoryName(SystemProperties.DEFAULT_PREFERENCES_LOCATION, "certificates/client/") + "user.p12");
      assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(home, "engine/PeltaNor7/.metadata/.plugins/com.dalvinia.util/certificates/client/user.p12").toPath()));
   }

   @Test
   void withoutALicenceTheControllerIsRefusedTheEngineAndTheServerMonitor() throws Exception {
      // Without a licence the engine is refused and the command ends with 1.
      final String engines = run(1, HeadlessController::engines, "add", "127.0.0.1:" + port);
      assertTrue(engines.contains("engine 127.0.0.1:" + port + " refused: Pro Feature: Cloud and Remote Load Engines require a professional license."), engines);

      final String added = run(1, HeadlessController::monitor, "add", "127.0.0.1:" + port);
      assertTrue(added.contains("monitor not enabled: Pro Feature: Real-time Server Monitoring requires a professional license."), added);
      final String stored = Files.readString(new File(SystemProperties.getPreferencesFileLocation(), "system.properties").toPath());
      // The monitor is still stored, but disabled; the properties file escapes '=' and ':' with
      // backslashes.
      assertTrue(stored.contains("ServerMonitorConfiguration=(type\\=RemoteAgent, monitor\\=127.0.0.1\\:" + port + ", enabled\\=false"), stored);
      assertTrue(run(0, HeadlessController::monitor, "list").contains("RemoteAgent[127.0.0.1:" + port + "] WP_ADVANCED disabled"));
   }
}
