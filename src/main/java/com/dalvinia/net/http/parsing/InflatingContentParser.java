/*
 * Inflates compressed content as it arrives. parseData passes each buffer to decode, which first
 * collects bytes in _header until the subclass's readHeader accepts them and creates _inflater,
 * then feeds the rest to inflate, which appends the output to _content_buffer. Once the stream has
 * finished, later bytes are skipped. _raw_length counts every byte consumed, so
 * getRawContentLength reports the compressed size. reset ends the Inflater and clears all state so
 * the parser can take another body.
 */
package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Base of the parsers that inflate deflate-compressed content as it arrives. Subclasses read the
 * wrapper header in front of the deflate data.
 */
abstract class InflatingContentParser extends ContentSavingParser
{
    @Override
    public void reset()
    {
        super.reset();
        _header_length = 0;
        _header_done = false;
        _finished = false;
        _raw_length = 0;
        if (_inflater != null)
        {
            // end releases the Inflater's native zlib memory right away, instead of holding it
            // until the object is collected.
            _inflater.end();
            _inflater = null;
        }
    }

    @Override
    public void parseData(ByteBuffer buffer) throws ParsingException
    {
        parseData(buffer, false);
    }

    @Override
    public void parseData(ByteBuffer buffer, boolean end_of_body) throws ParsingException
    {
        int pos = buffer.position();
        try
        {
            decode(buffer);
            // An early end is only reported once inflating has begun and the Inflater still wants
            // input; with the default isLenientEnd returning true this never throws.
            if (end_of_body && _header_done && !_finished && _inflater != null && _inflater.getTotalIn() > 0
                && _inflater.needsInput() && !isLenientEnd())
            {
                throw new ParsingException("compressed content ended early");
            }
        }
        finally
        {
            // Counting in finally means bytes consumed before a ParsingException still count
            // toward the raw length.
            _raw_length += buffer.position() - pos;
        }
    }

    @Override
    public int getRawContentLength()
    {
        return _raw_length;
    }

    /**
     * Returns the length of the wrapper header in header[0..length), -1 if more bytes are needed,
     * and sets up {@link #_inflater}.
     */
    protected abstract int readHeader(byte[] header, int length) throws ParsingException;

    /**
     * Tests whether content may end without the end-of-stream marker.
     */
    protected boolean isLenientEnd()
    {
        return true;
    }

    private void decode(ByteBuffer buffer) throws ParsingException
    {
        if (!_header_done)
        {
            while (buffer.hasRemaining() && !_header_done)
            {
                // The header array doubles when full, e.g. from 16 to 32 bytes, so a wrapper
                // header of any length can be collected.
                if (_header_length == _header.length)
                    _header = java.util.Arrays.copyOf(_header, _header.length * 2);
                _header[_header_length++] = buffer.get();
                // readHeader sees the header grow one byte at a time and returns -1 until it has
                // enough.
                int used = readHeader(_header, _header_length);
                if (used >= 0)
                {
                    _header_done = true;
                    // bytes read beyond the header belong to the compressed data
                    if (used < _header_length)
                        inflate(_header, used, _header_length - used);
                }
            }
        }
        if (!buffer.hasRemaining())
            return;
        if (_finished)
        {
            // trailer or padding after the end of the stream
            buffer.position(buffer.limit());
            return;
        }
        int length = buffer.remaining();
        if (buffer.hasArray())
        {
            // Inflater.setInput does not move the buffer's position, so it is moved to the limit
            // by hand once the bytes have been inflated.
            inflate(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
            buffer.position(buffer.limit());
        }
        else
        {
            // Buffers without an accessible array are copied out, which also advances their
            // position.
            byte[] copy = new byte[length];
            buffer.get(copy);
            inflate(copy, 0, length);
        }
    }

    private void inflate(byte[] data, int offset, int length) throws ParsingException
    {
        if (_finished || length == 0)
            return;
        _inflater.setInput(data, offset, length);
        try
        {
            while (!_inflater.finished())
            {
                int n = _inflater.inflate(_out);
                if (n > 0)
                {
                    _content_buffer.addBytes(_out, 0, n);
                    continue;
                }
                if (_inflater.needsInput())
                    break;
                if (_inflater.needsDictionary())
                    throw new ParsingException("compressed content needs a preset dictionary");
            }
        }
        catch (DataFormatException dfe)
        {
            throw new ParsingException("invalid compressed content: " + dfe.getMessage(), dfe);
        }
        // After this, decode discards every later byte until reset.
        if (_inflater.finished())
            _finished = true;
    }

    protected Inflater _inflater;
    private byte[] _header = new byte[16];
    private int _header_length = 0;
    private boolean _header_done = false;
    private boolean _finished = false;
    /**
     * Counts compressed bytes consumed, including the wrapper header and any bytes after the end
     * of the stream.
     */
    private int _raw_length = 0;
    private final byte[] _out = new byte[8192];
}
