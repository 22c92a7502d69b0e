package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * What a file was like on the machine that describes it: its path, length, time of last change,
 * and whether it existed at all.
 */
public class FileMetaInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Describes the file at the path on this machine.
    */
   public FileMetaInfo(final IFilePath path) throws IOException {
      _path = path;
      final File file = path.getFile();
      _exists = file.exists();
      _length = _exists ? file.length() : 0L;
      _last_modified = _exists ? file.lastModified() : 0L;
   }

   /**
    * @return whether the file existed when it was described
    */
   public boolean fromExistantFile() {
      return _exists;
   }

   /**
    * @return whether the file at the path on this machine has the described length and time of
    *         last change
    */
   public boolean matchesLocalFile() throws IOException {
      final File file = _path.getFile();
      return _exists && file.isFile() && file.length() == _length && file.lastModified() == _last_modified;
   }

   @Override
   public boolean equals(final Object o) {
      if (!(o instanceof FileMetaInfo)) {
         return false;
      }
      final FileMetaInfo that = (FileMetaInfo) o;
      return _path.equals(that._path) && _length == that._length && _last_modified == that._last_modified
            && _exists == that._exists;
   }

   @Override
   public int hashCode() {
      return _path.hashCode() ^ Long.hashCode(_length);
   }

   @Override
   public String toString() {
      return _path + " (" + _length + " bytes)";
   }

   /**
    * The path of the file.
    */
   public final IFilePath _path;

   /**
    * The length of the file in bytes.
    */
   public final long _length;

   /**
    * The time of the last change of the file.
    */
   public final long _last_modified;

   private final boolean _exists;
}
