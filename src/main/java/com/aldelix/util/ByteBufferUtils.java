package com.aldelix.util;

import java.nio.ByteBuffer;

/**
 * Helpers for byte buffers.
 */
public class ByteBufferUtils {
   private ByteBufferUtils() {
   }

   /**
    * @return a copy of the remaining bytes of the buffer (its position is not changed)
    */
   public static byte[] toByteArray(final ByteBuffer buffer) {
      final ByteBuffer copy = buffer.duplicate();
      final byte[] bytes = new byte[copy.remaining()];
      copy.get(bytes);
      return bytes;
   }
}
