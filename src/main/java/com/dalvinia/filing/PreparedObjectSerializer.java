package com.dalvinia.filing;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * Carries an object whose serialized form is made ahead of the transfer: {@link #verifyPrepared()}
 * writes the object to a temporary file, whose size then tells how much there is to send, and
 * the transfer reports its progress to a listener. The receiving side rebuilds the object;
 * {@link #getObject()} gives it on either side.
 */
public abstract class PreparedObjectSerializer<T extends Serializable> implements Serializable {
   private static final long serialVersionUID = 1L;

   protected PreparedObjectSerializer(final T object) {
      _object = object;
   }

   /**
    * @return the object
    */
   public T getObject() {
      return _object;
   }

   /**
    * Writes the serialized object to its temporary file, if not done yet.
    */
   public synchronized void verifyPrepared() throws IOException {
      if (_file != null && _file.isFile()) {
         return;
      }
      final File file = File.createTempFile("wpt_prepared", ".ser");
      file.deleteOnExit();
      try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
         out.writeObject(_object);
      }
      _file = file;
   }

   /**
    * @return the temporary file of the serialized object, or null when not prepared
    */
   public synchronized File getFile() {
      return _file;
   }

   /**
    * Sets the listener told how many bytes were sent while this is serialized.
    */
   public void setListener(final FileInputProgressListener listener) {
      _listener = listener;
   }

   /**
    * Deletes the temporary file.
    */
   public synchronized void cleanupTemporaryFiles() {
      if (_file != null) {
         if (_file.exists() && !_file.delete()) {
            Debug.log.out("PreparedObjectSerializer.cleanupTemporaryFiles() - unable to delete " + _file);
         }
         _file = null;
      }
   }

   private void writeObject(final ObjectOutputStream out) throws IOException {
      verifyPrepared();
      final File file = getFile();
      final long length = file.length();
      out.writeLong(length);
      final FileInputProgressListener listener = _listener;
      final byte[] buffer = new byte[BUFFER_SIZE];
      long remaining = length;
      int total = 0;
      try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
         while (remaining > 0) {
            final int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
               throw new IOException("prepared file " + file + " became shorter");
            }
            out.write(buffer, 0, read);
            remaining -= read;
            total += read;
            if (listener != null) {
               listener.bytesRead(read, total, length);
            }
         }
      }
   }

   @SuppressWarnings("unchecked")
   private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
      final long length = in.readLong();
      if (length < 0 || length > Integer.MAX_VALUE) {
         throw new StreamCorruptedException("prepared object of " + length + " bytes");
      }
      final byte[] data = new byte[(int) length];
      in.readFully(data);
      try (ObjectInputStream object_in = new ObjectInputStream(new ByteArrayInputStream(data)) {
         @Override
         protected Class<?> resolveClass(final java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
               return Class.forName(desc.getName(), false, PreparedObjectSerializer.class.getClassLoader());
            } catch (final ClassNotFoundException e) {
               return super.resolveClass(desc);
            }
         }
      }) {
         _object = (T) object_in.readObject();
      }
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[" + _object + "]";
   }

   private static final int BUFFER_SIZE = 64 * 1024;

   private transient T _object;

   private transient File _file;

   private transient FileInputProgressListener _listener;
}
