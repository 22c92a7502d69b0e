package com.dalvinia.filing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A settings file with a writable destination (in the user's preferences) and an optional
 * read-only fallback (e.g. a default shipped with the application). Reading uses the destination
 * when it exists, else the fallback.
 */
public class PreferenceFile {
   /**
    * @param source the read-only fallback, or null
    * @param destination where the file is written
    */
   public PreferenceFile(final URL source, final File destination) {
      _source = source;
      _destination = destination;
   }

   /**
    * @return where to read the file: the destination when it exists, else the fallback (null when
    *         there is neither)
    */
   public URL getSource() {
      if (_destination.exists()) {
         try {
            return _destination.toURI().toURL();
         } catch (final MalformedURLException e) {
            // falls back to the read-only source
         }
      }
      return _source;
   }

   public String getName() {
      return _destination.getName();
   }

   /**
    * @return the content to read
    * @throws IOException when there is nothing to read
    */
   public InputStream openSource() throws IOException {
      final URL source = getSource();
      if (source == null) {
         throw new java.io.FileNotFoundException(_destination.getPath());
      }
      return source.openStream();
   }

   /**
    * Opens the destination for writing, replacing its content (its folder is created when
    * missing).
    */
   public OutputStream openDestination() throws IOException {
      verifyPath();
      return new FileOutputStream(_destination);
   }

   /**
    * @return whether the destination may be deleted without bringing back a fallback (true when
    *         there is no fallback)
    */
   public boolean isRemovable() {
      return _source == null;
   }

   /**
    * Deletes the destination.
    *
    * @return whether the destination no longer exists
    */
   public boolean deleteDestination() {
      return !_destination.exists() || _destination.delete();
   }

   /**
    * Creates the folder of the destination when it is missing.
    */
   public void verifyPath() throws IOException {
      final File folder = _destination.getAbsoluteFile().getParentFile();
      if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
         throw new IOException("unable to create folder " + folder);
      }
   }

   @Override
   public String toString() {
      return _destination.getPath() + (_source == null ? "" : " (default " + _source + ")");
   }

   private final URL _source;

   private final File _destination;
}
