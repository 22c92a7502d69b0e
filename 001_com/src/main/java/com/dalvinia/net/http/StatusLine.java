package com.dalvinia.net.http;

/**
 * The status line of an HTTP response: "HTTP/x.y code reason".
 */
public class StatusLine extends StartLine
{
    public StatusLine(byte[] data)
    {
        super(data);
    }

    public StatusLine(byte[] data, int length)
    {
        super(data, length);
    }

    public StatusLine(String line)
    {
        super(line.getBytes(HttpConstants.getDefaultHeaderCharset()));
    }

    public StatusLine(String version, int code, String reason)
    {
        this(version + ' ' + code + ' ' + (reason == null ? "" : reason));
    }

    @Override
    protected void parse()
    {
        int i = 0;
        while (i < _length && _data[i] != ' ')
            i++;
        _version_length = i;
        while (i < _length && _data[i] == ' ')
            i++;
        int code = 0;
        int digits = 0;
        while (i < _length && _data[i] >= '0' && _data[i] <= '9')
        {
            code = code * 10 + (_data[i] - '0');
            digits++;
            i++;
        }
        _status_code = (digits == 0) ? -1 : code;
        while (i < _length && _data[i] == ' ')
            i++;
        _reason_index = i;
    }

    /**
     * Returns the status code, or -1 if the line holds none.
     */
    public int getStatusCode()
    {
        return _status_code;
    }

    public String getReasonPhrase()
    {
        return getString(_reason_index, _length - _reason_index);
    }

    public String getVersion()
    {
        return getString(0, _version_length);
    }

    private int _version_length;
    private int _status_code;
    private int _reason_index;

    private static final long serialVersionUID = 1L;
}
