package com.dalvinia.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for files and folders. Text is read and written as UTF-8.
 */
public class FileUtilities {
   /**
    * Character set of text files.
    */
   public static final Charset TEXT_CHARSET = StandardCharsets.UTF_8;

   private FileUtilities() {
   }

   /**
    * @return the whole content of the file
    */
   public static byte[] loadFile(final File file) throws IOException {
      return Files.readAllBytes(file.toPath());
   }

   /**
    * Writes the first length bytes of data to the file, replacing its content.
    */
   public static void saveFile(final File file, final byte[] data, final int length) throws IOException {
      try (OutputStream out = new FileOutputStream(file)) {
         out.write(data, 0, length);
      }
   }

   /**
    * @return the whole text of the file
    */
   public static String loadTextFile(final File file) throws IOException {
      return new String(loadFile(file), TEXT_CHARSET);
   }

   /**
    * Writes the text to the file, replacing its content.
    */
   public static void saveTextFile(final File file, final String text) throws IOException {
      final byte[] data = text.getBytes(TEXT_CHARSET);
      saveFile(file, data, data.length);
   }

   /**
    * @return the lines of the text file
    */
   public static List<String> readTextLines(final File file) throws IOException {
      final List<String> lines = new ArrayList<String>();
      try (BufferedReader in = new BufferedReader(openText(file))) {
         String line;
         while ((line = in.readLine()) != null) {
            lines.add(line);
         }
      }
      return lines;
   }

   /**
    * @return a reader of the text of the file; the caller closes it
    */
   public static Reader openText(final File file) throws IOException {
      return new BufferedReader(new InputStreamReader(new FileInputStream(file), TEXT_CHARSET));
   }

   /**
    * Reads a text resource found next to the class (or by an absolute path starting with '/').
    *
    * @param owner the class whose loader and package locate the resource
    * @param name the name of the resource
    * @return the text of the resource
    * @throws IOException when the resource does not exist or cannot be read
    */
   public static String loadTextResource(final Class<?> owner, final String name) throws IOException {
      try (InputStream in = owner.getResourceAsStream(name)) {
         if (in == null) {
            throw new FileNotFoundException("resource not found: " + name + " (for " + owner.getName() + ")");
         }
         final ByteArrayOutputStream out = new ByteArrayOutputStream();
         final byte[] buffer = new byte[8192];
         int read;
         while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
         }
         return new String(out.toByteArray(), TEXT_CHARSET);
      }
   }

   /**
    * Copies a file, replacing the target.
    */
   public static void copyFile(final File source, final File target) throws IOException {
      Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }

   /**
    * Copies a folder with everything in it into the target folder (created when missing),
    * replacing files that exist there.
    */
   public static void copyDirectory(final File source, final File target) throws IOException {
      if (!source.isDirectory()) {
         throw new FileNotFoundException("not a folder: " + source);
      }
      if (!target.isDirectory() && !target.mkdirs()) {
         throw new IOException("unable to create folder " + target);
      }
      final File[] children = source.listFiles();
      if (children == null) {
         throw new IOException("unable to list folder " + source);
      }
      for (final File child : children) {
         final File copy = new File(target, child.getName());
         if (child.isDirectory()) {
            copyDirectory(child, copy);
         } else {
            copyFile(child, copy);
         }
      }
   }

   /**
    * Moves a file to the target path (which must not exist), copying it when a rename is not
    * possible (e.g. across file systems).
    */
   public static void moveDataFile(final File source, final File target) throws IOException {
      if (source.renameTo(target)) {
         return;
      }
      Files.move(source.toPath(), target.toPath());
   }

   /**
    * Deletes everything inside the folder, keeping the folder.
    *
    * @return whether everything was deleted
    */
   public static boolean deleteDirectoryContents(final File folder) {
      final File[] children = folder.listFiles();
      if (children == null) {
         return false;
      }
      boolean deleted = true;
      for (final File child : children) {
         if (child.isDirectory()) {
            deleted &= deleteDirectoryAndContents(child);
         } else {
            deleted &= child.delete();
         }
      }
      return deleted;
   }

   /**
    * Deletes the folder and everything inside it.
    *
    * @return whether everything was deleted
    */
   public static boolean deleteDirectoryAndContents(final File folder) {
      boolean deleted = true;
      if (folder.isDirectory()) {
         deleted = deleteDirectoryContents(folder);
      }
      return folder.delete() && deleted;
   }

   /**
    * @return a file in the folder whose name starts with the prefix, or null when there is none
    */
   public static File findFileStartingWith(final File folder, final String prefix) {
      final File[] children = folder.listFiles();
      if (children == null) {
         return null;
      }
      for (final File child : children) {
         if (child.getName().startsWith(prefix)) {
            return child;
         }
      }
      return null;
   }

   /**
    * Makes a file name that exists in none of the folders: prefix + suffix, or when taken,
    * prefix + "_" + number + suffix with the first free number from 1.
    *
    * @param prefix the start of the name
    * @param suffix the end of the name (e.g. ".log")
    * @param folders the folders where the name must be free
    * @return the name (without a folder)
    */
   public static String createUniqueFileName(final String prefix, final String suffix, final File... folders) {
      String name = prefix + suffix;
      int count = 0;
      while (existsIn(name, folders)) {
         count++;
         name = prefix + "_" + count + suffix;
      }
      return name;
   }

   private static boolean existsIn(final String name, final File[] folders) {
      for (final File folder : folders) {
         if (folder != null && new File(folder, name).exists()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Turns a text into a name that every common file system accepts: characters not allowed in
    * file names become '_'.
    */
   public static String suggestFileName(final String text) {
      final StringBuilder builder = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
         final char c = text.charAt(i);
         if (c < ' ' || INVALID_FILE_NAME_CHARS.indexOf(c) >= 0) {
            builder.append('_');
         } else {
            builder.append(c);
         }
      }
      String name = builder.toString().trim();
      while (name.endsWith(".")) {
         name = name.substring(0, name.length() - 1);
      }
      return name.isEmpty() ? "_" : name;
   }

   private static final String INVALID_FILE_NAME_CHARS = "\\/:*?\"<>|";
}
