package com.dalvinia.net.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants and small helpers of the HTTP protocol shared by the parsers, assemblers and
 * connection handlers.
 */
public final class HttpConstants
{
    private HttpConstants()
    {
    }

    /** Default port of plain HTTP. */
    public static final int DEFAULT_HTTP_PORT = 80;

    /** Default port of HTTP over TLS. */
    public static final int DEFAULT_HTTPS_PORT = 443;

    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS_PROTOCOL = "https://";

    public static final String HTTP_VERSION_10 = "HTTP/1.0";
    public static final String HTTP_VERSION_11 = "HTTP/1.1";

    /** Content codings, as they appear in Content-Encoding. */
    public static final String ENCODING_CONTENT_GZIP = "gzip";
    public static final String ENCODING_CONTENT_DEFLATE = "deflate";
    public static final String ENCODING_CONTENT_BROTLI = "br";
    public static final byte[] ENCODING_CONTENT_GZIP_BYTES = ENCODING_CONTENT_GZIP.getBytes(StandardCharsets.ISO_8859_1);
    public static final byte[] ENCODING_CONTENT_DEFLATE_BYTES = ENCODING_CONTENT_DEFLATE.getBytes(StandardCharsets.ISO_8859_1);
    public static final byte[] ENCODING_CONTENT_BROTLI_BYTES = ENCODING_CONTENT_BROTLI.getBytes(StandardCharsets.ISO_8859_1);

    /** The "chunked" transfer coding. */
    public static final String ENCODING_TRANSFER_CHUNKED = "chunked";

    /**
     * Header names and values are ISO-8859-1 on the wire; this charset maps every byte to one
     * char and back without loss.
     */
    public static Charset getDefaultHeaderCharset()
    {
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * Returns the default port of the protocol.
     */
    public static int getDefaultPort(boolean secure)
    {
        return secure ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
    }

    /**
     * Appends the default port when a host[:port] value has none, so "www.x.com" becomes
     * "www.x.com:80" (or ":443" when secure). A null value stays null; IPv6 literals keep their
     * brackets.
     */
    public static String makeHostPortExplicit(String host_port, boolean secure)
    {
        if (host_port == null)
            return null;
        String hp = host_port.trim();
        int bracket = hp.lastIndexOf(']');
        int colon = hp.lastIndexOf(':');
        if (colon > bracket && colon < hp.length() - 1)
            return hp;
        if (colon > bracket)
            hp = hp.substring(0, colon);
        return hp + ':' + getDefaultPort(secure);
    }
}
