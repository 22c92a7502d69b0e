package com.aldelix.util;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding of bytes (percent escapes), as a {@link Transform} and as the variable form of
 * values found in messages. {@link #FORM_URL_ENCODER} writes a space as '+' (the form of
 * <code>application/x-www-form-urlencoded</code> posts).
 */
public final class URLEncoder implements Transform, IVariableDecoder, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * The encoder of form posts: letters, digits and <code>.-*_</code> stay, a space becomes '+',
    * every other byte becomes %XX.
    */
   public static final URLEncoder FORM_URL_ENCODER = new URLEncoder(true);

   private URLEncoder(final boolean form) {
      _form = form;
   }

   /**
    * @return the encoded form of the bytes
    */
   public byte[] toEncodedForm(final byte[] value) {
      return toEncodedForm(value, 0, value.length);
   }

   /**
    * @return the encoded form of value[offset .. offset+length)
    */
   public byte[] toEncodedForm(final byte[] value, final int offset, final int length) {
      final byte[] out = new byte[length * 3];
      int count = 0;
      for (int i = offset; i < offset + length; i++) {
         final int b = value[i] & 0xff;
         if (isUnreserved(b)) {
            out[count++] = (byte) b;
         } else if (b == ' ' && _form) {
            out[count++] = '+';
         } else {
            out[count++] = '%';
            out[count++] = (byte) HEX[b >> 4];
            out[count++] = (byte) HEX[b & 0xf];
         }
      }
      final byte[] result = new byte[count];
      System.arraycopy(out, 0, result, 0, count);
      return result;
   }

   private static boolean isUnreserved(final int b) {
      return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
            || b == '.' || b == '-' || b == '*' || b == '_';
   }

   @Override
   public byte[] capture(final byte[] content, final int offset, final int length) {
      return toEncodedForm(content, offset, length);
   }

   @Override
   public CharSequence toDecodedForm(final CharSequence content) {
      final byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
      return new String(toEncodedForm(bytes), StandardCharsets.US_ASCII);
   }

   @Override
   public ByteBuffer encode(final ByteBuffer source) {
      final ByteBuffer copy = source.duplicate();
      final byte[] bytes = new byte[copy.remaining()];
      copy.get(bytes);
      return ByteBuffer.wrap(toEncodedForm(bytes));
   }

   @Override
   public ByteBuffer decode(final ByteBuffer source) throws TransformationException {
      final ByteBuffer copy = source.duplicate();
      final byte[] bytes = new byte[copy.remaining()];
      copy.get(bytes);
      return ByteBuffer.wrap(URLDecoder.decode(bytes));
   }

   @Override
   public String toString() {
      return _form ? "URL form encoding" : "URL encoding";
   }

   private Object readResolve() throws ObjectStreamException {
      return FORM_URL_ENCODER;
   }

   private static final char[] HEX = "0123456789ABCDEF".toCharArray();

   private final boolean _form;
}
