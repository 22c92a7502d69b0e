package com.dalvinia.net.http;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The first line of an HTTP message. The bytes always end with a line terminator, so that
 * {@link #peekBytes()} can be written to the wire as is; {@link #getLengthWithLineTerminators()}
 * tells how many of the bytes belong to the line.
 */
public abstract class StartLine implements Serializable, Cloneable
{
    protected StartLine(byte[] data)
    {
        this(data, (data == null) ? 0 : data.length);
    }

    protected StartLine(byte[] data, int length)
    {
        setBytes(data, length);
    }

    /**
     * Replaces the line. A missing line terminator is added.
     */
    protected void setBytes(byte[] data, int length)
    {
        if (data == null)
        {
            data = new byte[0];
            length = 0;
        }
        // The line ends at the first LF, so trailing bytes after it are not part of the line.
        int end = length;
        for (int i = 0; i < length; i++)
        {
            if (data[i] == '\n')
            {
                end = i + 1;
                break;
            }
        }
        if (end > 0 && data[end - 1] == '\n')
        {
            _data = Arrays.copyOf(data, end);
            _length = end - 1;
            if (_length > 0 && _data[_length - 1] == '\r')
                _length--;
        }
        else
        {
            _data = Arrays.copyOf(data, end + 2);
            _data[end] = '\r';
            _data[end + 1] = '\n';
            _length = end;
        }
        parse();
    }

    /**
     * Called whenever the bytes change, to extract the components of the line.
     */
    protected abstract void parse();

    /**
     * Returns the bytes of the line, including the line terminator, without a copy.
     */
    public byte[] peekBytes()
    {
        return _data;
    }

    /**
     * Returns the length of the line without its terminator.
     */
    public int getLength()
    {
        return _length;
    }

    /**
     * Returns the length of the line including its terminator.
     */
    public int getLengthWithLineTerminators()
    {
        return _data.length;
    }

    /**
     * Returns the component of the line between the given offsets as text.
     */
    protected String getString(int start, int length)
    {
        return new String(_data, start, length, HttpConstants.getDefaultHeaderCharset());
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        StartLine copy = (StartLine) super.clone();
        copy._data = _data.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || o.getClass() != getClass())
            return false;
        StartLine other = (StartLine) o;
        return Arrays.equals(_data, 0, _length, other._data, 0, other._length);
    }

    @Override
    public int hashCode()
    {
        int h = 1;
        for (int i = 0; i < _length; i++)
            h = 31 * h + _data[i];
        return h;
    }

    /**
     * Returns the line without its terminator.
     */
    @Override
    public String toString()
    {
        return getString(0, _length);
    }

    protected byte[] _data;
    protected int _length;

    private static final long serialVersionUID = 1L;
}
