/*
 * Starts EquinoxLauncher in a separate JVM, with user.home set to a temporary folder, and waits up
 * to 60 seconds for it to exit with code 0. It then checks the process's combined output and the
 * files it left: the util plugin becomes active, reports its config, preferences and workspace
 * folders and its engine version, finishes its late initialisation on a worker, registers its
 * licence-disabled listener, and stops before the framework does.
 */
package com.dalvinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EquinoxLauncherTest {

   @TempDir
   File home;

   // The test class path: a URL loader's entries where the runner uses one, else java.class.path.
   private String classpath() throws Exception {
      // Without a URL class loader there are no entries to list, so the JVM's own class path is
      // passed on as it is.
      if (!(getClass().getClassLoader() instanceof URLClassLoader))
         return System.getProperty("java.class.path");
      final StringJoiner path = new StringJoiner(File.pathSeparator);
      // Going through toURI turns escaped characters such as %20 back into file-system paths.
      for (URL url : ((URLClassLoader) getClass().getClassLoader()).getURLs())
         path.add(new File(url.toURI()).getPath());
      return path.toString();
   }

   @Test
   void equinoxStartsTheUtilsPluginAndStopsIt() throws Exception {
      final File prefs = new File(home, "PeltaNor7/.metadata/.plugins/com.dalvinia.util");
      prefs.mkdirs();
      // The preferences file is written before launch, and the output is expected to name this
      // folder as the preferences folder.
      Files.writeString(new File(prefs, "system.properties").toPath(), "LicmonAddress=127.0.0.1\n");

      final Process launcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Duser.home=" + home, "-cp", classpath(), EquinoxLauncher.class.getName(), new File(home, "equinox").getPath())
            .redirectErrorStream(true).start();
      final String output = new String(launcher.getInputStream().readAllBytes());
      assertTrue(launcher.waitFor(60, TimeUnit.SECONDS), output);
      assertEquals(0, launcher.exitValue(), output);

      assertTrue(output.contains("com.dalvinia.util 7.0.0 active"), output);
      assertTrue(output.contains("config folder: " + new File(home, "equinox/com.dalvinia.util/config")), output);
      assertTrue(new File(home, "equinox/com.dalvinia.util/config/dfc/DynamicFieldNames.txt").isFile());
      // The trailing "\n" checks that nothing follows the path on that line.
      assertTrue(output.contains("preferences folder: " + prefs + "\n"), output);
      assertTrue(output.contains("workspace folder: " + new File(home, "WebPerformance7")), output);
      assertTrue(output.contains("engine version: 7.0.0"), output);
      assertTrue(output.contains("[Worker-0: WpiUtils late init] WpiUtils: Platform-dependent initialization completed"), output);
      assertTrue(output.contains("licence-disabled listener: com.dalvinia.WpiUtils$1"), output);
      // The plugin's stop message must be followed directly by the framework's, which fixes the
      // shutdown order.
      assertTrue(output.contains("com.dalvinia.util stopped: engine manager shut down\nframework stopped"), output);
   }
}
