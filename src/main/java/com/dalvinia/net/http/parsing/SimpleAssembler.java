/*
 * Writes a message as three segments (start line, header block and raw body), whose byte arrays
 * init takes from the message. writeBytes then copies them into buffers across calls, tracking the
 * current segment and the offset within it. setMessage comes before init, and init before
 * writeBytes. Each initialized message is added once to _held, which setMessage clears when the
 * transaction changes or is null.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a message as it is: start line, headers and raw body. The messages written for one
 * transaction are kept until the next transaction.
 */
public class SimpleAssembler implements HttpAssembler<HttpMessage>
{
    public SimpleAssembler()
    {
    }

    @Override
    public void setMessage(HttpMessage message, HttpTransaction txn)
    {
        // Setting the same message again keeps the held list and the write progress.
        if (message == _message)
            return;
        // A null transaction always clears, so without a transaction at most the current message
        // is held.
        if (txn == null || txn != _txn)
            _held.clear();
        _message = message;
        _txn = txn;
        _initialized = false;
    }

    @Override
    public HttpMessage getMessage()
    {
        return _message;
    }

    @Override
    public void init()
    {
        _segments[0] = _message.getStartLine().peekBytes();
        _lengths[0] = _message.getStartLine().getLengthWithLineTerminators();
        _segments[1] = _message.getHeaders().peekBytes();
        _lengths[1] = _message.getHeaders().getLength();
        MessageBody body = _message.getBody();
        if (body != null && body.peekBytes() != null)
        {
            _segments[2] = body.peekBytes();
            // A negative body length counts as no body bytes.
            _lengths[2] = Math.max(body.getLength(), 0);
        }
        else
        {
            _segments[2] = null;
            _lengths[2] = 0;
        }
        // For example, a 40-byte start line, 200 bytes of headers and a 1000-byte body give 1240.
        _total = _lengths[0] + _lengths[1] + _lengths[2];
        _segment = 0;
        _offset = 0;
        _written = 0;
        _initialized = true;
        // Re-initializing a message already held does not add it twice.
        if (!_held.contains(_message))
            _held.add(_message);
    }

    @Override
    public boolean isInitialized()
    {
        return _initialized;
    }

    @Override
    public int writeBytes(ByteBuffer buffer)
    {
        int written = 0;
        while (_segment < 3 && buffer.hasRemaining())
        {
            int remaining = _lengths[_segment] - _offset;
            // Empty or finished segments are skipped without writing.
            if (remaining <= 0)
            {
                _segment++;
                _offset = 0;
                continue;
            }
            int n = Math.min(remaining, buffer.remaining());
            buffer.put(_segments[_segment], _offset, n);
            _offset += n;
            written += n;
        }
        // Steps past finished and empty trailing segments, so _segment reaches 3 even when the
        // buffer fills exactly at the last byte.
        while (_segment < 3 && _lengths[_segment] - _offset <= 0)
        {
            _segment++;
            _offset = 0;
        }
        _written += written;
        return written;
    }

    @Override
    public boolean isComplete()
    {
        // Before init this is false, even for a message whose total would be 0.
        return _initialized && _written >= _total;
    }

    @Override
    public int getTotalBytes()
    {
        return _initialized ? _total : -1;
    }

    @Override
    public int getBytesWritten()
    {
        return _written;
    }

    @Override
    public int countHeldMessages()
    {
        return _held.size();
    }

    @Override
    public HttpMessage captureWrittenMessage(int index)
    {
        if (index < 0 || index >= _held.size())
            return null;
        return _held.get(index);
    }

    @Override
    public int captureIndexOfBaseMessage()
    {
        // The base message is whichever one was held first in the transaction.
        return _held.isEmpty() ? -1 : 0;
    }

    private HttpMessage _message;
    private HttpTransaction _txn;
    private boolean _initialized = false;
    private final byte[][] _segments = new byte[3][];
    private final int[] _lengths = new int[3];
    private int _segment;
    private int _offset;
    private int _written;
    private int _total;
    private final List<HttpMessage> _held = new ArrayList<HttpMessage>(2);
}
