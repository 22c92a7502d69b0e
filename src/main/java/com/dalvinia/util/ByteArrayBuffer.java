package com.dalvinia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A growable byte array: the array holds the data in its first {@link #getDataLength()} bytes,
 * and the rest is room for more.
 */
public class ByteArrayBuffer implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Creates an empty buffer with a small initial capacity.
    */
   public ByteArrayBuffer() {
      this(DEFAULT_CAPACITY);
   }

   /**
    * Creates an empty buffer.
    *
    * @param capacity the initial capacity in bytes
    */
   public ByteArrayBuffer(final int capacity) {
      _data = new byte[Math.max(capacity, 0)];
      _length = 0;
   }

   /**
    * Creates a buffer holding the whole array (not copied).
    */
   public ByteArrayBuffer(final byte[] data) {
      this(data, data.length);
   }

   /**
    * Creates a buffer holding the first length bytes of the array (not copied).
    */
   public ByteArrayBuffer(final byte[] data, final int length) {
      wrap(data, length);
   }

   /**
    * Makes the buffer hold the first length bytes of the array (not copied).
    */
   public void wrap(final byte[] data, final int length) {
      if (length < 0 || length > data.length) {
         throw new IllegalArgumentException("length " + length + " outside array of " + data.length);
      }
      _data = data;
      _length = length;
   }

   /**
    * Empties the buffer, keeping its capacity.
    */
   public void clear() {
      _length = 0;
   }

   /**
    * @return the number of bytes held
    */
   public int getDataLength() {
      return _length;
   }

   /**
    * Sets the number of bytes held (within the capacity), e.g. after writing into the array.
    */
   public void setDataLength(final int length) {
      if (length < 0 || length > _data.length) {
         throw new IllegalArgumentException("length " + length + " outside capacity " + _data.length);
      }
      _length = length;
   }

   /**
    * @return the size of the array
    */
   public int getCapacity() {
      return _data.length;
   }

   /**
    * @return the room left after the data
    */
   public int getAvailableRoom() {
      return _data.length - _length;
   }

   /**
    * @return whether no room is left after the data
    */
   public boolean isFull() {
      return _length >= _data.length;
   }

   /**
    * Grows the array so that at least room bytes fit after the data.
    */
   public void ensureAvailableRoom(final int room) {
      final int needed = _length + room;
      if (needed > _data.length) {
         int capacity = Math.max(_data.length * 2, DEFAULT_CAPACITY);
         while (capacity < needed) {
            capacity = capacity * 2 < 0 ? Integer.MAX_VALUE : capacity * 2;
         }
         _data = Arrays.copyOf(_data, capacity);
      }
   }

   /**
    * @return the array itself (not a copy); only its first {@link #getDataLength()} bytes are data
    */
   public byte[] peekByteArray() {
      return _data;
   }

   /**
    * @return a copy of the data, exactly as long as the data
    */
   public byte[] getByteArrayCopy() {
      return Arrays.copyOf(_data, _length);
   }

   /**
    * Appends bytes to the data.
    */
   public void addBytes(final byte[] bytes, final int offset, final int count) {
      ensureAvailableRoom(count);
      System.arraycopy(bytes, offset, _data, _length, count);
      _length += count;
   }

   /**
    * Appends all bytes of the array to the data.
    */
   public void addBytes(final byte[] bytes) {
      addBytes(bytes, 0, bytes.length);
   }

   /**
    * Replaces length bytes of the data from start with the given bytes; the data after them
    * moves as needed.
    */
   public void replace(final int start, final int length, final byte[] bytes) {
      if (start < 0 || length < 0 || start + length > _length) {
         throw new IndexOutOfBoundsException("range " + start + "+" + length + " outside data of " + _length);
      }
      final int difference = bytes.length - length;
      if (difference > 0) {
         ensureAvailableRoom(difference);
      }
      System.arraycopy(_data, start + length, _data, start + bytes.length, _length - start - length);
      System.arraycopy(bytes, 0, _data, start, bytes.length);
      _length += difference;
   }

   @Override
   public String toString() {
      return "ByteArrayBuffer[" + _length + " of " + _data.length + " bytes]";
   }

   private static final int DEFAULT_CAPACITY = 256;

   private byte[] _data;

   private int _length;
}
