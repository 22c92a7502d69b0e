package com.aldelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Debug switches of the application. A switch is on when its key is set to <code>true</code>,
 * either as a Java system property or in the file <code>debug.properties</code> (in the working
 * directory, or the file named by the system property <code>debug.properties</code>).
 */
public class DebugProperties {
   /**
    * Name of the file holding the debug switches, and of the system property that can name
    * another file.
    */
   public static final String FILENAME = "debug.properties";

   private DebugProperties() {
   }

   /**
    * @param key the name of the switch, e.g. "Recorder.timing"
    * @return whether the switch is on
    */
   public static boolean getDebugState(final String key) {
      final String value = System.getProperty(key);
      if (value != null) {
         return Boolean.parseBoolean(value.trim());
      }
      final String file_value = getProperties().getProperty(key);
      return file_value != null && Boolean.parseBoolean(file_value.trim());
   }

   private static synchronized Properties getProperties() {
      if (_properties == null) {
         final Properties properties = new Properties();
         final File file = new File(System.getProperty(FILENAME, FILENAME));
         if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
               properties.load(in);
            } catch (final IOException e) {
               System.err.println("Unable to read debug properties " + file + ": " + e);
            }
         }
         _properties = properties;
      }
      return _properties;
   }

   private static Properties _properties;
}
