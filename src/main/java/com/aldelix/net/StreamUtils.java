package com.aldelix.net;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Helpers for reading and copying streams.
 */
public class StreamUtils {
   private StreamUtils() {
   }

   /**
    * Copies everything from the input to the output in a daemon thread, until the input ends.
    *
    * @param in the stream read (closed at its end)
    * @param out the stream written
    * @param buffer_size size of the copy buffer
    * @param close_output whether the output is closed when the input ends
    * @return the copying thread (already started)
    */
   public static Thread asyncTransfer(final InputStream in, final OutputStream out,
         final int buffer_size, final boolean close_output) {
      final Thread thread = new Thread("StreamUtils.asyncTransfer") {
         @Override
         public void run() {
            final byte[] buffer = new byte[Math.max(buffer_size, 1)];
            try {
               int read;
               while ((read = in.read(buffer)) >= 0) {
                  if (read > 0) {
                     synchronized (out) {
                        out.write(buffer, 0, read);
                        out.flush();
                     }
                  }
               }
            } catch (final IOException e) {
               // the stream was closed or broke: nothing more to copy
            } finally {
               try {
                  in.close();
               } catch (final IOException e) {
                  // ignored
               }
               if (close_output) {
                  try {
                     out.close();
                  } catch (final IOException e) {
                     // ignored
                  }
               }
            }
         }
      };
      thread.setDaemon(true);
      thread.start();
      return thread;
   }

   /**
    * Opens the content of a connection as text, in the character set its content type names
    * (ISO-8859-1 when none).
    */
   public static Reader openTextStream(final URLConnection connection) throws IOException {
      return openTextStream(connection, StandardCharsets.ISO_8859_1.name());
   }

   /**
    * Opens the content of a connection as text, in the character set its content type names, or
    * else the given one.
    */
   public static Reader openTextStream(final URLConnection connection, final String default_charset)
         throws IOException {
      String charset = default_charset;
      final String type = connection.getContentType();
      if (type != null) {
         for (final String part : type.split(";")) {
            final String param = part.trim();
            if (param.toLowerCase(Locale.ROOT).startsWith("charset=")) {
               String name = param.substring("charset=".length()).trim();
               if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                  name = name.substring(1, name.length() - 1);
               }
               try {
                  if (Charset.isSupported(name)) {
                     charset = name;
                  }
               } catch (final IllegalArgumentException e) {
                  // an illegal name keeps the default character set
               }
            }
         }
      }
      return new InputStreamReader(connection.getInputStream(), charset);
   }

   /**
    * Reads all text of the reader and closes it.
    *
    * @return the text
    */
   public static StringBuilder readAndClose(final Reader in) throws IOException {
      final StringBuilder buffer = new StringBuilder();
      readAndClose(in, buffer);
      return buffer;
   }

   /**
    * Reads all text of the reader into the builder and closes the reader.
    */
   public static void readAndClose(final Reader in, final StringBuilder buffer) throws IOException {
      try {
         final char[] chars = new char[4096];
         int read;
         while ((read = in.read(chars)) >= 0) {
            buffer.append(chars, 0, read);
         }
      } finally {
         in.close();
      }
   }

   /**
    * Reads all bytes of the stream and closes it.
    *
    * @param expected_size the expected number of bytes (used as the first capacity; a negative
    *           or zero value means unknown)
    * @return the bytes read
    */
   public static ByteArrayBuffer readAndClose(final int expected_size, final InputStream in)
         throws IOException {
      try {
         return read(expected_size, in);
      } finally {
         in.close();
      }
   }

   /**
    * Reads all bytes of the stream up to its end, leaving it open.
    *
    * @return the bytes read
    */
   public static ByteArrayBuffer readFully(final InputStream in) throws IOException {
      return read(0, in);
   }

   private static ByteArrayBuffer read(final int expected_size, final InputStream in) throws IOException {
      final ByteArrayBuffer buffer = new ByteArrayBuffer(expected_size > 0 ? expected_size + 1 : 4096);
      while (true) {
         if (buffer.isFull()) {
            buffer.ensureAvailableRoom(4096);
         }
         final int read = in.read(buffer.peekByteArray(), buffer.getDataLength(), buffer.getAvailableRoom());
         if (read < 0) {
            return buffer;
         }
         buffer.setDataLength(buffer.getDataLength() + read);
      }
   }
}
