package com.aldelix.util;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * URL decoding of bytes (percent escapes, and '+' for a space), as a {@link Transform}: applying
 * it decodes a value, undoing it encodes the value again in form encoding.
 */
public final class URLDecoder implements Transform, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * The shared instance.
    */
   public static final URLDecoder INSTANCE = new URLDecoder();

   private URLDecoder() {
   }

   /**
    * Decodes %XX escapes and '+' (a space).
    *
    * @throws TransformationException when a '%' is not followed by two hexadecimal digits
    */
   public static byte[] decode(final byte[] value) throws TransformationException {
      final byte[] out = new byte[value.length];
      int count = 0;
      for (int i = 0; i < value.length; i++) {
         final byte b = value[i];
         if (b == '+') {
            out[count++] = ' ';
         } else if (b == '%') {
            if (i + 2 >= value.length) {
               throw new TransformationException("incomplete escape at position " + i);
            }
            final int high = Character.digit(value[i + 1], 16);
            final int low = Character.digit(value[i + 2], 16);
            if (high < 0 || low < 0) {
               throw new TransformationException("bad escape at position " + i);
            }
            out[count++] = (byte) ((high << 4) | low);
            i += 2;
         } else {
            out[count++] = b;
         }
      }
      final byte[] result = new byte[count];
      System.arraycopy(out, 0, result, 0, count);
      return result;
   }

   @Override
   public ByteBuffer encode(final ByteBuffer source) throws TransformationException {
      final ByteBuffer copy = source.duplicate();
      final byte[] bytes = new byte[copy.remaining()];
      copy.get(bytes);
      return ByteBuffer.wrap(decode(bytes));
   }

   @Override
   public ByteBuffer decode(final ByteBuffer source) {
      return URLEncoder.FORM_URL_ENCODER.encode(source);
   }

   @Override
   public String toString() {
      return "URL decoding";
   }

   private Object readResolve() throws ObjectStreamException {
      return INSTANCE;
   }
}
