package com.dalvinia.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Helpers for Java serialization.
 */
public class SerializationUtils {
   private SerializationUtils() {
   }

   /**
    * Makes a deep copy of a serializable object by serializing and reading it back.
    *
    * @throws IllegalArgumentException when the object cannot be serialized
    */
   @SuppressWarnings("unchecked")
   public static <T> T copy(final T object) {
      try {
         final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         try (ObjectOutputStream out = new ObjectOutputStream(buffer)) {
            out.writeObject(object);
         }
         final ClassLoader loader = object == null ? SerializationUtils.class.getClassLoader()
               : object.getClass().getClassLoader();
         try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(buffer.toByteArray()), loader)) {
            return (T) in.readObject();
         }
      } catch (final IOException | ClassNotFoundException e) {
         throw new IllegalArgumentException("unable to copy " + object, e);
      }
   }

   /**
    * Writes the object to the file, replacing it.
    */
   public static void serializeToFile(final Object object, final File file) throws IOException {
      try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
         out.writeObject(object);
      }
   }

   /**
    * Reads an object written by {@link #serializeToFile(Object, File)}.
    *
    * @param loader the class loader that finds the classes of the object
    */
   public static Object deserialize(final File file, final ClassLoader loader) throws IOException, ClassNotFoundException {
      try (ObjectInputStream in = new LoaderObjectInputStream(new BufferedInputStream(new FileInputStream(file)), loader)) {
         return in.readObject();
      }
   }

   /**
    * Finds classes through a given loader first.
    */
   private static final class LoaderObjectInputStream extends ObjectInputStream {
      LoaderObjectInputStream(final InputStream in, final ClassLoader loader) throws IOException {
         super(in);
         _loader = loader;
      }

      @Override
      protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
         if (_loader != null) {
            try {
               return Class.forName(desc.getName(), false, _loader);
            } catch (final ClassNotFoundException e) {
               // falls back to the default lookup
            }
         }
         return super.resolveClass(desc);
      }

      private final ClassLoader _loader;
   }
}
