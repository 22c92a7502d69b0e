package com.dalvinia.net.http.parsing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.brotli.dec.BrotliInputStream;

/** This class subclasses ContentSavingParser to add support for
    content with 'br' Content-Encoding, otherwise known as Brotli compression.
    Each call to parseData() decompresses the data passed in as one
    complete Brotli stream, so all the compressed content data must
    be written into this parser within one call. You can
    check all original content was written into the stream by checking
    if getRawContentLength() equals body.getContentLength(). */
public class BrotliContentParser extends ContentSavingParser {


  /** We keep track of the number of bytes composing the
      compressed message body.  */
  private int _raw_content_len = 0;



  @Override
  public void reset() {
    // The decompression buffer is kept across reset, so a recycled parser reuses it.
    super.reset();
    _raw_content_len = 0;
  }

  /** Returns the number of bytes in the original compressed
      message body, i.e. the data pre-decompression.  */
  @Override
  public int getRawContentLength()  {
    return _raw_content_len;
  }


  /** Decompresses the remaining data in <i>buffer</i> as a whole
      Brotli stream and appends the result to the content buffer.  */
  @Override
  public void parseData(ByteBuffer buffer)
         throws ParsingException {
    // Remembers where this call starts so the finally block can count consumed input.
    int pos = buffer.position();
    try {
      decompressBrotli(buffer);
    }
    finally {
      // Counted even when decompression throws, and both branches below advance the position over
      // all remaining bytes, so the raw length covers all input handed in.
      int bytes = buffer.position() - pos;
      _raw_content_len += bytes;
    }
  }


  /** Same as parseData(buffer); the <i>end_of_body</i> flag
      is ignored.  */
  @Override
  public void parseData(ByteBuffer buffer,
                        boolean end_of_body)
         throws ParsingException {
    parseData(buffer);
  }

  /**
   * Treats the remaining bytes as one complete Brotli stream; a stream split across calls would be
   * decoded piecewise and fail.
   */
  private void decompressBrotli(ByteBuffer buffer) throws ParsingException {
    // Skip processing if the buffer is empty
    if (!buffer.hasRemaining()) {
      return;
    }

    // Initialize decompression buffer if needed
    if (_decompression_buffer == null) {
      // Allocated lazily and reused across calls; it only stages output, so its size limits the
      // chunk per read, not the total content.
      _decompression_buffer = new byte[DEFAULT_BUFFER_SIZE];
    }

    // Get the input data from the ByteBuffer
    byte[] compressed_data;
    int data_offset, data_length;
    
    // An array-backed buffer is decoded in place with no copy, but its position must be moved to
    // the limit by hand because nothing reads through it.
    if (buffer.hasArray()) {
      // If buffer is backed by an array, use it directly
      compressed_data = buffer.array();
      data_offset = buffer.arrayOffset() + buffer.position();
      data_length = buffer.remaining();
      // Update position to consume all data
      buffer.position(buffer.limit());
    } else {
      // Otherwise, copy the data to a temporary array
      data_length = buffer.remaining();
      compressed_data = new byte[data_length];
      data_offset = 0;
      buffer.get(compressed_data);
    }

    // Create an input stream from the compressed data
    ByteArrayInputStream compressedInput = new ByteArrayInputStream(
        compressed_data, data_offset, data_length);
    
    // Create a brotli decoder
    BrotliInputStream brotliStream = null;
    
    try {
      brotliStream = new BrotliInputStream(compressedInput);
      
      // Read all content into the decompression buffer
      int bytesRead;
      
      // Stops on end of stream (-1) and also on a zero-length read.
      while ((bytesRead = brotliStream.read(_decompression_buffer)) > 0) {
        // Make sure we have enough room in the content buffer
        int currentLen = _content_buffer.getDataLength();
        int requiredCapacity = currentLen + bytesRead;
        
        if (_content_buffer.isFull() || 
            _content_buffer.peekByteArray().length < requiredCapacity) {
          // Growth may replace the backing array, so the array and length are fetched again below
          // rather than reusing values taken before.
          _content_buffer.ensureAvailableRoom(bytesRead);
        }

        // Copy the decompressed data to the content buffer
        byte[] data = _content_buffer.peekByteArray();
        currentLen = _content_buffer.getDataLength(); // Get updated length
        System.arraycopy(_decompression_buffer, 0, data, currentLen, bytesRead);

        // Update the content buffer's wrapper with the new data
        _content_buffer.wrap(data, currentLen + bytesRead);
      }
    }
    catch (IOException e) {
      // Wraps the I/O failure so callers see a parsing error with the cause attached.
      ParsingException pe = new ParsingException(
          "Brotli decompression failed: " + e.getMessage());
      pe.initCause(e);
      throw pe;
    }
    finally {
      // Always close the stream
      if (brotliStream != null) {
        try {
          brotliStream.close();
        }
        catch (IOException ignored) {
          // Ignore errors on close
        }
      }
    }
  }

  private static final int DEFAULT_BUFFER_SIZE = 8192;
  private byte[] _decompression_buffer = null;
}
