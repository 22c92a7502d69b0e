package com.dalvinia.net.http;

/**
 * The request line of an HTTP request: "METHOD request-target HTTP/x.y".
 */
public class RequestLine extends StartLine
{
    public RequestLine(byte[] data)
    {
        super(data);
    }

    public RequestLine(byte[] data, int length)
    {
        super(data, length);
    }

    public RequestLine(String line)
    {
        super(line.getBytes(HttpConstants.getDefaultHeaderCharset()));
    }

    @Override
    protected void parse()
    {
        // method SP uri SP version; runs of spaces are tolerated
        int i = 0;
        while (i < _length && _data[i] != ' ')
            i++;
        _method_length = i;
        while (i < _length && _data[i] == ' ')
            i++;
        _uri_index = i;
        int uri_end = _length;
        // the version is the last token, so a URI with spaces still parses
        int v = _length;
        while (v > _uri_index && _data[v - 1] != ' ')
            v--;
        if (v > _uri_index)
        {
            _version_index = v;
            uri_end = v - 1;
            while (uri_end > _uri_index && _data[uri_end - 1] == ' ')
                uri_end--;
        }
        else
        {
            _version_index = _length;
        }
        _uri_length = uri_end - _uri_index;
        _method = null;
        _url = null;
    }

    public HttpRequestMethod getMethod()
    {
        if (_method == null)
            _method = HttpRequestMethod.forName(getString(0, _method_length));
        return _method;
    }

    /**
     * Returns the request target as written (absolute URL when proxied, else path and query).
     */
    public String getUri()
    {
        return getString(_uri_index, _uri_length);
    }

    public int getUriIndex()
    {
        return _uri_index;
    }

    public int getUriLength()
    {
        return _uri_length;
    }

    public HttpUrl getUrl()
    {
        if (_url == null)
            _url = new HttpUrl(getUri());
        return _url;
    }

    /**
     * Returns the protocol version, e.g. "HTTP/1.1".
     */
    public String getVersion()
    {
        return getString(_version_index, _length - _version_index);
    }

    /**
     * Tests whether the request target is an absolute URL, the form used for requests sent to a
     * proxy.
     */
    public boolean isProxified()
    {
        return getUrl().isAbsolute();
    }

    private int _method_length;
    private int _uri_index;
    private int _uri_length;
    private int _version_index;
    private transient HttpRequestMethod _method;
    private transient HttpUrl _url;

    private static final long serialVersionUID = 1L;
}
