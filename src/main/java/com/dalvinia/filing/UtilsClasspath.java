package com.dalvinia.filing;

import java.io.File;
import java.io.ObjectStreamException;

/**
 * Symbolic roots in the installation of the utilities plug-in. Each machine sets where they are
 * ({@link #setLocalLocation(File)}); a path under a root, sent to another machine, resolves to
 * that machine's installation.
 */
public final class UtilsClasspath extends SimpleFilePath {
   private static final long serialVersionUID = 1L;

   /**
    * The jar of the utilities plug-in.
    */
   public static final UtilsClasspath JAR_FILE = new UtilsClasspath("JAR_FILE");

   /**
    * The root folder of the utilities plug-in.
    */
   public static final UtilsClasspath PLUGIN_ROOT = new UtilsClasspath("PLUGIN_ROOT");

   private UtilsClasspath(final String name) {
      _name = name;
   }

   /**
    * Sets where this root is on this machine.
    */
   public void setLocalLocation(final File location) {
      _location = location;
   }

   /**
    * Sets where this root is on this machine.
    */
   public void setLocalLocation(final String location) {
      setLocalLocation(new File(location));
   }

   /**
    * @throws IllegalStateException when the location of the root is not set on this machine
    */
   @Override
   public File getFile() {
      final File location = _location;
      if (location == null) {
         throw new IllegalStateException("location of " + _name + " is not known");
      }
      return location;
   }

   public String getName() {
      return _name;
   }

   @Override
   public boolean equals(final Object o) {
      return o == this;
   }

   @Override
   public int hashCode() {
      return _name.hashCode();
   }

   @Override
   public String toString() {
      return _name + "=" + _location;
   }

   /**
    * A root read from a stream is the root of this machine.
    */
   private Object readResolve() throws ObjectStreamException {
      return "JAR_FILE".equals(_name) ? JAR_FILE : PLUGIN_ROOT;
   }

   private final String _name;

   private transient volatile File _location;
}
