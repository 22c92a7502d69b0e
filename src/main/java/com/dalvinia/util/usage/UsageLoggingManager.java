package com.dalvinia.util.usage;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Keeps the usage log of the running session and the installation id: a random id made once
 * for this installation and kept in the preferences folder.
 */
public class UsageLoggingManager {
   /**
    * Name of the file holding the installation id.
    */
   public static final String IID_FILENAME = "installation.id";

   private UsageLoggingManager() {
   }

   public static synchronized UsageLoggingManager getInstance() {
      if (INSTANCE == null) {
         INSTANCE = new UsageLoggingManager();
      }
      return INSTANCE;
   }

   /**
    * @return the usage log of this session
    */
   public SessionLog getSessionLog() {
      return _session_log;
   }

   /**
    * @return the installation id (a UUID string), made and stored on first use
    */
   public synchronized String getIID() {
      if (_iid == null) {
         final File file = getIIDFile();
         if (file.isFile()) {
            try {
               final String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
               _iid = UUID.fromString(stored).toString();
            } catch (final IOException | IllegalArgumentException e) {
               Debug.log.out("UsageLoggingManager.getIID() - unable to read " + file + ", making a new id", e);
            }
         }
         if (_iid == null) {
            return resetIID();
         }
      }
      return _iid;
   }

   /**
    * Makes a new installation id and stores it.
    *
    * @return the new id
    */
   public synchronized String resetIID() {
      _iid = UUID.randomUUID().toString();
      final File file = getIIDFile();
      try {
         final File folder = file.getParentFile();
         if (folder != null && !folder.isDirectory()) {
            folder.mkdirs();
         }
         Files.write(file.toPath(), _iid.getBytes(StandardCharsets.UTF_8));
      } catch (final IOException e) {
         Debug.log.out("UsageLoggingManager.resetIID() - unable to store the id in " + file, e);
      }
      return _iid;
   }

   private static File getIIDFile() {
      return new File(SystemProperties.getPreferencesFileLocation(), IID_FILENAME);
   }

   private static UsageLoggingManager INSTANCE;

   private final SessionLog _session_log = new SessionLog();

   private String _iid;
}
