package com.dalvinia.filing;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A file that travels with its content when serialized (e.g. in a remote call). The sending side
 * reads the file at the source path; the receiving side writes the content to the destination
 * path resolved on that machine (the source path unless another is given), unless a
 * {@link FileRedirectionPolicy} sends it elsewhere. Used without serialization, it stands for the
 * source file itself.
 */
public class SerializableFile implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Decides where an incoming file is written instead of its own path.
    */
   public interface FileRedirectionPolicy {
      /**
       * @param localpath where the file would be written on this machine
       * @param remoteinfo the description of the file on the sending machine
       * @return the path to write the file to instead, or null to keep the path
       */
      IFilePath redirectIncomingFile(IFilePath localpath, FileMetaInfo remoteinfo) throws IOException;
   }

   /**
    * Adds a policy asked for each incoming file; the first one that redirects wins.
    */
   public static void addRedirectionPolicy(final FileRedirectionPolicy policy) {
      POLICIES.add(policy);
   }

   /**
    * A file written at the same path on the receiving machine.
    */
   public SerializableFile(final IFilePath path) {
      this(path, path);
   }

   /**
    * @param source the file sent
    * @param destination where the receiving machine writes it
    */
   public SerializableFile(final IFilePath source, final IFilePath destination) {
      _source = source;
      _destination = destination;
   }

   /**
    * Sets the listener told how many bytes were written while the file is serialized.
    */
   public void setListener(final FileInputProgressListener listener) {
      _listener = listener;
   }

   /**
    * @return the file on this machine: the received copy, or the source when not received
    */
   public File getFile() throws IOException {
      if (_received != null) {
         return _received.getFile();
      }
      return _source.getFile();
   }

   /**
    * Deletes the received copy when it was written to a temporary file.
    */
   public void cleanupTemporaryFiles() {
      if (_received instanceof TempFilePath) {
         if (!((TempFilePath) _received).delete()) {
            Debug.log.out("SerializableFile.cleanupTemporaryFiles() - unable to delete " + _received);
         }
      }
   }

   private void writeObject(final ObjectOutputStream out) throws IOException {
      final FileMetaInfo info = new FileMetaInfo(_source);
      out.writeObject(info);
      out.writeObject(_destination);
      if (!info.fromExistantFile()) {
         return;
      }
      final byte[] buffer = new byte[BUFFER_SIZE];
      final FileInputProgressListener listener = _listener;
      long remaining = info._length;
      int total = 0;
      try (InputStream in = new FileInputStream(_source.getFile())) {
         while (remaining > 0) {
            final int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
               throw new IOException("file " + _source + " became shorter while it was sent");
            }
            out.writeInt(read);
            out.write(buffer, 0, read);
            remaining -= read;
            total += read;
            if (listener != null) {
               listener.bytesRead(read, total, info._length);
            }
         }
      }
      out.writeInt(0);
   }

   private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
      final FileMetaInfo info = (FileMetaInfo) in.readObject();
      _source = info._path;
      _destination = (IFilePath) in.readObject();
      if (!info.fromExistantFile()) {
         _received = null;
         return;
      }
      IFilePath target = _destination;
      for (final FileRedirectionPolicy policy : POLICIES) {
         final IFilePath redirected = policy.redirectIncomingFile(target, info);
         if (redirected != null) {
            target = redirected;
            break;
         }
      }
      final File file = target.getFile();
      final File folder = file.getAbsoluteFile().getParentFile();
      if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
         throw new IOException("unable to create folder " + folder);
      }
      final byte[] buffer = new byte[BUFFER_SIZE];
      try (OutputStream out = new FileOutputStream(file)) {
         int length;
         while ((length = in.readInt()) > 0) {
            if (length > buffer.length) {
               throw new StreamCorruptedException("chunk of " + length + " bytes");
            }
            in.readFully(buffer, 0, length);
            out.write(buffer, 0, length);
         }
      }
      if (!file.setLastModified(info._last_modified)) {
         Debug.log.out("SerializableFile - unable to set the time of " + file);
      }
      _received = target;
   }

   @Override
   public String toString() {
      return "SerializableFile[" + (_received != null ? _received : _source) + "]";
   }

   private static final int BUFFER_SIZE = 64 * 1024;

   private static final List<FileRedirectionPolicy> POLICIES = new CopyOnWriteArrayList<FileRedirectionPolicy>();

   private transient IFilePath _source;

   private transient IFilePath _destination;

   private transient IFilePath _received;

   private transient FileInputProgressListener _listener;
}
