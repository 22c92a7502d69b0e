package com.dalvinia.blockdata;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A block of bytes that can be sent to another machine, taken from an input (e.g. a log file)
 * that may have been longer than the block.
 */
public abstract class DataBlock implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * @param input_length the length of the input the block was taken from
    */
   protected DataBlock(final long input_length) {
      _input_length = input_length;
   }

   /**
    * Makes a block of the bytes (not copied).
    *
    * @param data the bytes of the block
    * @param input_length the length of the input the bytes were taken from
    */
   public static DataBlock create(final byte[] data, final long input_length) {
      return new ByteArrayBufferBlock(new ByteArrayBuffer(data), input_length);
   }

   /**
    * @return the length of the input the block was taken from
    */
   public long getInputLength() {
      return _input_length;
   }

   /**
    * @return the number of bytes in the block
    */
   public abstract int getLength();

   /**
    * @return a stream of the bytes of the block
    */
   public abstract InputStream getInputStream() throws IOException;

   /**
    * @return a copy of the bytes of the block
    */
   public abstract byte[] toByteArray();

   private final long _input_length;
}
