package com.dalvinia.filing;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collection;

/**
 * A path given by a base path and a relative path under it, or by a path of its own (no base).
 * The base is resolved on the machine where the path is used, so a path under a symbolic base
 * (e.g. the preferences folder) points to the same place on every machine.
 */
public class FilePath extends SimpleFilePath {
   private static final long serialVersionUID = 1L;

   /**
    * A path of its own (absolute, or relative to the working folder).
    */
   public FilePath(final String path) {
      this(null, path);
   }

   /**
    * @param base the base path, or null for none
    * @param relative the path under the base
    */
   public FilePath(final SimpleFilePath base, final String relative) {
      if (relative == null) {
         throw new NullPointerException("relative");
      }
      _base = base;
      _relative = relative;
   }

   @Override
   public File getFile() {
      return _base == null ? new File(_relative) : new File(_base.getFile(), _relative);
   }

   /**
    * @return the path under the base (or the whole path when there is no base)
    */
   public String getRelativePath() {
      return _relative;
   }

   /**
    * Adds a path for each file in a folder that the filter accepts.
    *
    * @param folder the folder
    * @param filter the filter of the names, or null for all
    * @param into where the paths are added
    */
   public static void addChildren(final SimpleFilePath folder, final FilenameFilter filter,
         final Collection<? super FilePath> into) {
      final String[] names = folder.getFile().list(filter);
      if (names == null) {
         return;
      }
      java.util.Arrays.sort(names);
      for (final String name : names) {
         into.add(new FilePath(folder, name));
      }
   }

   /**
    * The base path, or null.
    */
   final SimpleFilePath _base;

   private final String _relative;
}
