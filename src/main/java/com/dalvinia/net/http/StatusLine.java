/*
 * Reads the protocol version and numeric status code from a response's first line.
 * StartLine.setBytes calls parse whenever the bytes are set, and the getters read the cached
 * results. For "HTTP/1.1 404 Not Found" the version spans 8 bytes and the code is 404.
 */
package com.dalvinia.net.http;

/**
 * The status line of an HTTP response: "HTTP/x.y code reason".
 */
public class StatusLine extends StartLine
{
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
        // A null reason leaves "HTTP/1.1 200 " with a trailing space, which still parses to 200.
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
        // Only leading digits count: "HTTP/1.1 OK" gives -1, "HTTP/1.1 20x" gives 20.
        _status_code = (digits == 0) ? -1 : code;
    }

    /**
     * Returns the status code, or -1 if the line holds none.
     */
    public int getStatusCode()
    {
        return _status_code;
    }

    public String getVersion()
    {
        return getString(0, _version_length);
    }

    private int _version_length;
    private int _status_code;

    private static final long serialVersionUID = 1L;
}
