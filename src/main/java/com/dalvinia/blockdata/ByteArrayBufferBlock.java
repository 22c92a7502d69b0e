package com.dalvinia.blockdata;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A data block held in a {@link ByteArrayBuffer}.
 */
public class ByteArrayBufferBlock extends DataBlock {
   private static final long serialVersionUID = 1L;

   /**
    * @param buffer the bytes of the block (not copied)
    * @param input_length the length of the input the bytes were taken from
    */
   public ByteArrayBufferBlock(final ByteArrayBuffer buffer, final long input_length) {
      super(input_length);
      _buffer = buffer;
   }

   /**
    * @return a stream of the data of the buffer
    */
   public static InputStream getInputStream(final ByteArrayBuffer buffer) {
      return new ByteArrayInputStream(buffer.peekByteArray(), 0, buffer.getDataLength());
   }

   @Override
   public int getLength() {
      return _buffer.getDataLength();
   }

   @Override
   public InputStream getInputStream() {
      return getInputStream(_buffer);
   }

   @Override
   public byte[] toByteArray() {
      return _buffer.getByteArrayCopy();
   }

   private final ByteArrayBuffer _buffer;
}
