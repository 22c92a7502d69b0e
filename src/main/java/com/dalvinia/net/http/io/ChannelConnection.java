/*
 * Wraps one socket channel with its host and port, keeps counts of pending and completed
 * transactions under the object's lock, and decides from a response whether the connection has to
 * be closed after it.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.parsing.BodyParser;

import java.nio.channels.SocketChannel;
import java.util.Locale;

/**
 * One TCP connection of a connection handler, with the count of its transactions.
 */
public class ChannelConnection
{
    public ChannelConnection(SocketChannel channel, String host, int port)
    {
        _channel = channel;
        _host = host;
        _port = port;
    }

    public SocketChannel getChannel()
    {
        return _channel;
    }

    public String getHost()
    {
        return _host;
    }

    public int getPort()
    {
        return _port;
    }

    public synchronized void incrementPendingTransactionCount()
    {
        _pending++;
    }

    public synchronized void decrementPendingTransactionCount()
    {
        // The pending count never drops below zero, even when decrements outnumber increments.
        if (_pending > 0)
            _pending--;
    }

    public synchronized void incrementCompletedTransactionCount()
    {
        _completed++;
    }

    /**
     * Tests whether the connection must be closed after the response: the server asks for it
     * (Connection or Proxy-Connection "close"), the response is HTTP/1.0 without keep-alive, or
     * its body ends with the connection.
     */
    public boolean checkConnectionClose(HttpResponse response)
    {
        // Without a response nothing shows that the connection can be reused, so it is closed.
        if (response == null)
            return true;
        HeaderSet headers = response.getHeaders();
        String connection = headers.getCanonicalHeaderValueByID(HeaderID.CONNECTION);
        String proxy_connection = headers.getCanonicalHeaderValueByID(HeaderID.PROXY_CONNECTION);
        // Matching is a lower-cased substring test, so a value such as "Keep-Alive, Close" counts
        // as close.
        if (contains(connection, "close") || contains(proxy_connection, "close"))
            return true;
        String version = response.getStatusLine().getVersion();
        // A response whose version equals HTTP_VERSION_10, ignoring case, is closed unless either
        // header carries keep-alive.
        if (HttpConstants.HTTP_VERSION_10.equalsIgnoreCase(version) && !contains(connection, "keep-alive")
            && !contains(proxy_connection, "keep-alive"))
            return true;
        int status = response.getStatusLine().getStatusCode();
        // Responses with status 1xx, 204 or 304 have no body, so they never take the close branch
        // below.
        boolean has_body = !(status == 204 || status == 304 || (status >= 100 && status < 200));
        // A body that is neither chunked nor framed by a non-negative content length can only end
        // when the server closes. For example, a 200 response with 500 body bytes and no framing
        // headers gives true, while the same response with an empty body falls through to false.
        if (has_body && !BodyParser.isChunked(headers) && BodyParser.getContentLength(headers) < 0
            && response.getBody() != null && response.getBody().getLength() > 0)
            return true;
        return false;
    }

    private static boolean contains(String value, String token)
    {
        return value != null && value.toLowerCase(Locale.ENGLISH).contains(token);
    }

    @Override
    public String toString()
    {
        return _host + ':' + _port;
    }

    private final SocketChannel _channel;
    private final String _host;
    private final int _port;
    private int _pending = 0;
    private int _completed = 0;
}
