package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderMap;
import com.dalvinia.net.http.HeaderSetMap;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Parses a block of header lines ("Name: value" lines ended by an empty line) into a
 * {@link HeaderSetMap}. Data may be handed in over several calls; the offsets in the map count
 * from the first byte handed in. Continuation lines (starting with white space) extend the value
 * of the header before them.
 */
public class HeaderParser
{
    public HeaderParser()
    {
    }

    /**
     * Parses the remaining bytes of buffer. Parsing stops after the empty line that ends the
     * block; the bytes after it are left in the buffer.
     */
    public void parseData(ByteBuffer buffer) throws ParsingException
    {
        while (buffer.hasRemaining() && !_complete)
        {
            byte b = buffer.get();
            append(b);
            if (b == '\n')
            {
                parseLine(_line_start, _length);
                _line_start = _length;
            }
        }
    }

    /**
     * Tests whether the empty line ending the block has been read.
     */
    public boolean isComplete()
    {
        return _complete;
    }

    /**
     * Returns the number of bytes consumed, including the empty line once complete.
     */
    public int getLength()
    {
        return _length;
    }

    /**
     * Returns the map of the headers parsed. A last line without terminator counts as a header.
     */
    public HeaderSetMap peekMap()
    {
        if (!_complete && _line_start < _length)
        {
            try
            {
                parseLine(_line_start, _length);
            }
            catch (ParsingException pe)
            {
                // the map of the complete lines is still valid
            }
            _line_start = _length;
        }
        return _map;
    }

    public void reset()
    {
        _length = 0;
        _line_start = 0;
        _complete = false;
        _map = new HeaderSetMap();
    }

    /**
     * Parses the header block held in data[offset..offset+length) in one go.
     */
    public static HeaderSetMap parse(byte[] data, int offset, int length) throws ParsingException
    {
        HeaderParser parser = new HeaderParser();
        parser.parseData(ByteBuffer.wrap(data, offset, length));
        HeaderSetMap map = parser.peekMap();
        if (offset == 0)
            return map;
        // shift the offsets to the array
        HeaderSetMap shifted = new HeaderSetMap();
        for (int i = 0; i < map.getNumberHeaders(); i++)
        {
            HeaderMap m = map.getMap(i);
            shifted.addHeader(new HeaderMap(m.getStartIndex() + offset, m.getLength(), m.getNameIndex() + offset,
                                            m.getNameLength(), m.getValueIndex() + offset, m.getValueLength(),
                                            m.getHeaderID()));
        }
        return shifted;
    }

    private void append(byte b)
    {
        if (_length == _data.length)
            _data = Arrays.copyOf(_data, _data.length * 2);
        _data[_length++] = b;
    }

    private void parseLine(int start, int end) throws ParsingException
    {
        // strip the line terminator
        int line_end = end;
        if (line_end > start && _data[line_end - 1] == '\n')
            line_end--;
        if (line_end > start && _data[line_end - 1] == '\r')
            line_end--;
        if (line_end == start)
        {
            if (end > start)
                _complete = true;
            return;
        }
        if ((_data[start] == ' ' || _data[start] == '\t') && _map.getNumberHeaders() > 0)
        {
            // continuation of the previous header's value
            int last = _map.getNumberHeaders() - 1;
            HeaderMap prev = _map.getMap(last);
            int value_end = trimEnd(start, line_end);
            int value_start = prev.getValueLength() == 0 ? trimStart(start, value_end) : prev.getValueIndex();
            HeaderMap merged = new HeaderMap(prev.getStartIndex(), line_end - prev.getStartIndex(), prev.getNameIndex(),
                                             prev.getNameLength(), value_start, value_end - value_start,
                                             prev.getHeaderID());
            replaceLast(merged);
            return;
        }
        int colon = start;
        while (colon < line_end && _data[colon] != ':')
            colon++;
        int name_end = trimEnd(start, colon);
        int name_start = trimStart(start, name_end);
        int value_start;
        int value_end;
        if (colon < line_end)
        {
            value_end = trimEnd(colon + 1, line_end);
            value_start = trimStart(colon + 1, value_end);
        }
        else
        {
            value_start = line_end;
            value_end = line_end;
        }
        if (name_end == name_start)
            throw new ParsingException("header line without name: " + new String(_data, start, line_end - start));
        HeaderID id = HeaderID.getId(_data, name_start, name_end - name_start);
        _map.addHeader(new HeaderMap(start, line_end - start, name_start, name_end - name_start, value_start,
                                     value_end - value_start, id));
    }

    private void replaceLast(HeaderMap merged)
    {
        HeaderSetMap map = new HeaderSetMap();
        int last = _map.getNumberHeaders() - 1;
        for (int i = 0; i < last; i++)
            map.addHeader(_map.getMap(i));
        map.addHeader(merged);
        _map = map;
    }

    private int trimStart(int start, int end)
    {
        while (start < end && (_data[start] == ' ' || _data[start] == '\t'))
            start++;
        return start;
    }

    private int trimEnd(int start, int end)
    {
        while (end > start && (_data[end - 1] == ' ' || _data[end - 1] == '\t'))
            end--;
        return end;
    }

    private byte[] _data = new byte[256];
    private int _length = 0;
    private int _line_start = 0;
    private boolean _complete = false;
    private HeaderSetMap _map = new HeaderSetMap();
}
