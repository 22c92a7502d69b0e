package com.dalvinia.net.http;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * A parsed HTTP URL. Both absolute URLs ("http://host:port/path?query") and the origin form of a
 * request line ("/path?query") are accepted; in the latter case there is no protocol and no host.
 */
public final class HttpUrl implements Serializable
{
    public HttpUrl(String url)
    {
        _url = url;
        String rest = url;
        String lower = url.toLowerCase(Locale.ENGLISH);
        if (lower.startsWith(HttpConstants.HTTPS_PROTOCOL))
        {
            _protocol = HttpConstants.HTTPS_PROTOCOL;
            rest = url.substring(HttpConstants.HTTPS_PROTOCOL.length());
        }
        else if (lower.startsWith(HttpConstants.HTTP_PROTOCOL))
        {
            _protocol = HttpConstants.HTTP_PROTOCOL;
            rest = url.substring(HttpConstants.HTTP_PROTOCOL.length());
        }
        else
        {
            _protocol = null;
        }

        if (_protocol != null)
        {
            int end = rest.length();
            for (int i = 0; i < rest.length(); i++)
            {
                char c = rest.charAt(i);
                if (c == '/' || c == '?' || c == '#')
                {
                    end = i;
                    break;
                }
            }
            String authority = rest.substring(0, end);
            // user info is not part of the host
            int at = authority.lastIndexOf('@');
            if (at >= 0)
                authority = authority.substring(at + 1);
            _host_port = authority;
            rest = rest.substring(end);
        }
        else
        {
            _host_port = null;
        }

        int fragment = rest.indexOf('#');
        if (fragment >= 0)
            rest = rest.substring(0, fragment);
        int query = rest.indexOf('?');
        if (query >= 0)
        {
            _query = rest.substring(query + 1);
            _path = rest.substring(0, query);
        }
        else
        {
            _query = null;
            _path = rest;
        }
    }

    /**
     * Returns "http://" or "https://", or null for a URL without protocol.
     */
    public String getProtocol()
    {
        return _protocol;
    }

    public boolean isSecure()
    {
        return HttpConstants.HTTPS_PROTOCOL.equals(_protocol);
    }

    /**
     * Returns true if the URL names its protocol and host.
     */
    public boolean isAbsolute()
    {
        return _protocol != null;
    }

    /**
     * Returns the host name (without port), or null if the URL has no host.
     */
    public String getHost()
    {
        if (_host_port == null || _host_port.length() == 0)
            return null;
        return com.dalvinia.net.http.parsing.HostHeaderParser.getHost(_host_port);
    }

    /**
     * Returns the host and port as written in the URL, or null if the URL has no host.
     */
    public String getHostPort()
    {
        return _host_port;
    }

    /**
     * Returns the port given in the URL, else the default port of its protocol, or -1 for a URL
     * without host.
     */
    public int getPort()
    {
        if (_host_port == null)
            return -1;
        return com.dalvinia.net.http.parsing.HostHeaderParser.getPort(_host_port, isSecure());
    }

    /**
     * Returns the path (without query), as bytes. An absolute URL without path has the path "/".
     */
    public byte[] getPath()
    {
        return getPathString().getBytes(HttpConstants.getDefaultHeaderCharset());
    }

    public String getPathString()
    {
        if (_path.length() == 0 && _protocol != null)
            return "/";
        return _path;
    }

    /**
     * Returns the path and query, as they appear in an origin-form request line.
     */
    public String getFile()
    {
        if (_query == null)
            return getPathString();
        return getPathString() + '?' + _query;
    }

    /**
     * Returns the last segment of the path (after the final slash), or null if the path ends with
     * a slash and so names no file.
     */
    public String getLastPathSegment()
    {
        String path = _path;
        int slash = path.lastIndexOf('/');
        String segment = path.substring(slash + 1);
        if (segment.length() == 0)
            return null;
        return segment;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof HttpUrl) && ((HttpUrl) o)._url.equals(_url);
    }

    @Override
    public int hashCode()
    {
        return _url.hashCode();
    }

    @Override
    public String toString()
    {
        return _url;
    }

    /**
     * Encodes the bytes of a URL that may not appear in a URL (white space, controls, non-ASCII and
     * the unsafe characters " < > \ ^ ` { | }) as %XX. Reserved characters and existing escapes are
     * kept, so an already valid URL passes unchanged.
     */
    public static final class WholeUrlEncoder
    {
        WholeUrlEncoder()
        {
        }

        /**
         * Returns a buffer holding the encoded form of the remaining bytes of source; when nothing
         * needs encoding, source itself is returned. The position of source is not changed.
         */
        public ByteBuffer transform(ByteBuffer source)
        {
            int start = source.position();
            int end = source.limit();
            int extra = 0;
            for (int i = start; i < end; i++)
            {
                if (mustEncode(source.get(i)))
                    extra += 2;
            }
            if (extra == 0)
                return source;
            ByteBuffer result = ByteBuffer.allocate(end - start + extra);
            for (int i = start; i < end; i++)
            {
                byte b = source.get(i);
                if (mustEncode(b))
                {
                    result.put((byte) '%');
                    result.put((byte) HEX[(b >> 4) & 0xf]);
                    result.put((byte) HEX[b & 0xf]);
                }
                else
                {
                    result.put(b);
                }
            }
            result.flip();
            return result;
        }

        private static boolean mustEncode(byte b)
        {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f)
                return true;
            switch (c)
            {
                case '"':
                case '<':
                case '>':
                case '\\':
                case '^':
                case '`':
                case '{':
                case '|':
                case '}':
                    return true;
                default:
                    return false;
            }
        }

        private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    }

    /** Encoder for a whole URL, see {@link WholeUrlEncoder}. */
    public static final WholeUrlEncoder WHOLE_URL_ENCODER = new WholeUrlEncoder();

    private final String _url;
    private final String _protocol;
    private final String _host_port;
    private final String _path;
    private final String _query;

    private static final long serialVersionUID = 1L;
}
