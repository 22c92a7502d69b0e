package com.aldelix.util;

import java.nio.ByteBuffer;

/**
 * Helpers for arrays of buffers.
 */
public class BufferUtils {
   private BufferUtils() {
   }

   /**
    * @return the number of bytes remaining in all the buffers (null buffers count as empty)
    */
   public static int measureRemainingSize(final ByteBuffer[] buffers) {
      int size = 0;
      if (buffers != null) {
         for (final ByteBuffer buffer : buffers) {
            if (buffer != null) {
               size += buffer.remaining();
            }
         }
      }
      return size;
   }
}
