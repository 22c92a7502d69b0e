package com.aldelix.io;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.filing.SimpleFilePath;

import java.io.File;
import java.io.ObjectStreamException;

/**
 * Paths of the application's own folders.
 */
public class WPTFileUtilities {
   private WPTFileUtilities() {
   }

   /**
    * The preferences folder of the user, resolved on the machine where it is used.
    */
   public static final SimpleFilePath PREFS_FOLDER_PATH = new PreferencesFolderPath();

   private static final class PreferencesFolderPath extends SimpleFilePath {
      private static final long serialVersionUID = 1L;

      @Override
      public File getFile() {
         return new File(SystemProperties.getPreferencesFileLocation());
      }

      @Override
      public boolean equals(final Object o) {
         return o instanceof PreferencesFolderPath;
      }

      @Override
      public int hashCode() {
         return PreferencesFolderPath.class.hashCode();
      }

      private Object readResolve() throws ObjectStreamException {
         return PREFS_FOLDER_PATH;
      }
   }
}
