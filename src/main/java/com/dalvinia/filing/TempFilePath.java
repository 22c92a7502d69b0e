package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;

/**
 * A new, empty temporary file made on this machine. Sent to another machine, it makes a new
 * temporary file there (in the same kind of place).
 */
public class TempFilePath extends SimpleFilePath {
   private static final long serialVersionUID = 1L;

   /**
    * Makes the file in the temporary folder of the system.
    *
    * @param prefix the start of the name (at least three characters are used)
    * @param suffix the end of the name, or null for ".tmp"
    * @param delete_on_exit whether the file is deleted when the program ends
    */
   public TempFilePath(final String prefix, final String suffix, final boolean delete_on_exit) throws IOException {
      this(prefix, suffix, delete_on_exit, null);
   }

   /**
    * Makes the file in a folder.
    *
    * @param prefix the start of the name (at least three characters are used)
    * @param suffix the end of the name, or null for ".tmp"
    * @param delete_on_exit whether the file is deleted when the program ends
    * @param folder the folder, or null for the temporary folder of the system
    */
   public TempFilePath(final String prefix, final String suffix, final boolean delete_on_exit,
         final SimpleFilePath folder) throws IOException {
      _prefix = prefix;
      _suffix = suffix;
      _delete_on_exit = delete_on_exit;
      _folder = folder;
      _file = create();
   }

   private File create() throws IOException {
      String name = _prefix == null ? "tmp" : _prefix;
      while (name.length() < 3) {
         name = name + "_";
      }
      File directory = null;
      if (_folder != null) {
         directory = _folder.getFile();
         if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("unable to create folder " + directory);
         }
      }
      final File file = File.createTempFile(name, _suffix, directory);
      if (_delete_on_exit) {
         file.deleteOnExit();
      }
      return file;
   }

   private void readObject(final java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      _file = create();
   }

   @Override
   public File getFile() {
      return _file;
   }

   /**
    * Deletes the file.
    *
    * @return whether it was deleted
    */
   public boolean delete() {
      return _file.delete();
   }

   private final String _prefix;

   private final String _suffix;

   private final boolean _delete_on_exit;

   private final SimpleFilePath _folder;

   private transient File _file;
}
