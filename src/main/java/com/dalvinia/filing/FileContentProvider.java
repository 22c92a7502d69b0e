package com.dalvinia.filing;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The content of the files that virtual users upload, by file name, loaded once and shared by
 * the users.
 */
public class FileContentProvider {
   /**
    * @param contents the content of each file, by name (not copied)
    */
   public FileContentProvider(final Map<String, byte[]> contents) {
      _contents = Collections.unmodifiableMap(new TreeMap<String, byte[]>(contents));
   }

   /**
    * @return the content of the file (shared; do not change it), or null when there is no such
    *         file
    */
   public byte[] getContent(final String name) {
      return _contents.get(name);
   }

   private final Map<String, byte[]> _contents;
}
