package com.dalvinia.filing;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The files that the virtual users of a test upload. They are kept in the folder
 * {@link #UPLOADS_FOLDER} of the preferences folder; the controller sends those an engine lacks,
 * and each engine loads them from its own preferences folder.
 */
public class UploadFileManager implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * The folder of the upload files, under the preferences folder of each machine.
    */
   public static final FilePath UPLOADS_FOLDER = new FilePath(WPTFileUtilities.PREFS_FOLDER_PATH, "uploads");

   private UploadFileManager(final Map<String, FileMetaInfo> usage) {
      _usage = usage;
   }

   /**
    * Finds the upload files of a test: every file of the uploads folder, when the profile has
    * something to run.
    *
    * @param profile the load profile
    * @param repo the repository of the test
    */
   public static UploadFileManager findFileUsages(final LoadProfile profile, final Repository repo) throws IOException {
      final Map<String, FileMetaInfo> usage = new LinkedHashMap<String, FileMetaInfo>();
      if (profile != null && !profile.getEntries().isEmpty()) {
         final List<FilePath> files = new ArrayList<FilePath>();
         FilePath.addChildren(UPLOADS_FOLDER, (dir, name) -> new File(dir, name).isFile(), files);
         for (final FilePath file : files) {
            usage.put(file.getRelativePath(), new FileMetaInfo(file));
         }
      }
      return new UploadFileManager(usage);
   }

   /**
    * @return the description of each upload file, by file name
    */
   public Map<String, FileMetaInfo> getFileUsage() {
      return _usage;
   }

   /**
    * Loads the upload files from this machine.
    *
    * @throws IOException when a file cannot be read
    */
   public FileContentProvider loadContentProvider() throws IOException {
      final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
      for (final Map.Entry<String, FileMetaInfo> entry : _usage.entrySet()) {
         contents.put(entry.getKey(), FileUtilities.loadFile(entry.getValue()._path.getFile()));
      }
      return new FileContentProvider(contents);
   }

   /**
    * @param files descriptions of files on another machine
    * @return those that this machine does not have in the same state (same length and time of
    *         last change)
    */
   public static Collection<FileMetaInfo> removeAvailableFilesFrom(final Collection<FileMetaInfo> files) {
      final List<FileMetaInfo> missing = new ArrayList<FileMetaInfo>();
      for (final FileMetaInfo info : files) {
         boolean available;
         try {
            available = info.matchesLocalFile();
         } catch (final IOException | RuntimeException e) {
            available = false;
         }
         if (!available) {
            missing.add(info);
         }
      }
      return missing;
   }

   private final Map<String, FileMetaInfo> _usage;
}
