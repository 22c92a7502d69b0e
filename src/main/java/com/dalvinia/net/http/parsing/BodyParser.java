package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Reads the body of a message from the bytes of a connection, finds its end (by length, by
 * chunking or by the connection closing), keeps the raw bytes when asked and hands the content
 * to its {@link ContentParser}.
 */
public abstract class BodyParser
{
    protected BodyParser()
    {
    }

    public ContentParser getContentParser()
    {
        return _content_parser;
    }

    public void setContentParser(ContentParser parser)
    {
        _content_parser = parser;
        _whole_body = parser instanceof BrotliContentParser;
    }

    /**
     * Sets the buffer that collects the raw body bytes (as sent); null keeps no raw bytes.
     */
    public void setRawBuffer(ByteArrayBuffer raw)
    {
        _raw = raw;
    }

    /**
     * Makes the parser ready for another body; the content parser is dropped.
     */
    public void reset()
    {
        _content_parser = null;
        _whole_body = false;
        _raw = null;
        _pending = null;
        _raw_length = 0;
        _complete = false;
    }

    /**
     * Consumes body bytes from buffer, up to the end of the body; bytes after the body are left
     * in the buffer.
     */
    public final void parseData(ByteBuffer buffer) throws ParsingException
    {
        if (_complete)
            return;
        int start = buffer.position();
        parseBody(buffer);
        int end = buffer.position();
        if (end > start)
        {
            _raw_length += end - start;
            if (_raw != null)
            {
                ByteBuffer consumed = buffer.duplicate();
                consumed.position(start);
                consumed.limit(end);
                ContentSavingParser.appendContent(_raw, consumed);
            }
        }
        if (_complete)
            endOfContent();
    }

    /**
     * Called when the connection closes. A body that ends with the connection is complete now;
     * any other body was cut short and is completed with what arrived.
     *
     * @return true if the body ended properly
     */
    public boolean finish() throws ParsingException
    {
        if (_complete)
            return true;
        boolean proper = endsWithConnection();
        _complete = true;
        endOfContent();
        return proper;
    }

    public boolean isComplete()
    {
        return _complete;
    }

    /**
     * Consumes framed body bytes; sets {@link #_complete} at the end of the body.
     */
    protected abstract void parseBody(ByteBuffer buffer) throws ParsingException;

    /**
     * Tests whether the end of the connection is the proper end of this body.
     */
    protected boolean endsWithConnection()
    {
        return false;
    }

    /**
     * Hands content bytes (framing removed) to the content parser. A parser that needs the whole
     * body at once (Brotli) gets it when the body ends.
     */
    protected void deliverContent(ByteBuffer content) throws ParsingException
    {
        if (_content_parser == null)
        {
            content.position(content.limit());
            return;
        }
        if (_whole_body)
        {
            if (_pending == null)
                _pending = new ByteArrayBuffer(ContentSavingParser.INITIAL_CAPACITY);
            ContentSavingParser.appendContent(_pending, content);
            return;
        }
        _content_parser.parseData(content, false);
    }

    private void endOfContent() throws ParsingException
    {
        if (_content_parser == null)
            return;
        if (_whole_body)
        {
            if (_pending != null && _pending.getDataLength() > 0)
                _content_parser.parseData(ByteBuffer.wrap(_pending.peekByteArray(), 0, _pending.getDataLength()), true);
            _pending = null;
        }
        else
        {
            _content_parser.parseData(ByteBuffer.allocate(0), true);
        }
    }

    protected boolean _complete = false;
    private ContentParser _content_parser;
    private boolean _whole_body = false;
    private ByteArrayBuffer _raw;
    private ByteArrayBuffer _pending;
    private int _raw_length = 0;

    // ---------------------------------------------------------------------------------------------
    //      Framing of stored messages
    // ---------------------------------------------------------------------------------------------

    /**
     * Tests whether the headers name the chunked transfer coding.
     */
    public static boolean isChunked(HeaderSet headers)
    {
        String te = headers.getCanonicalHeaderValueByID(HeaderID.TRANSFER_ENCODING);
        return te != null && te.toLowerCase(Locale.ENGLISH).contains(HttpConstants.ENCODING_TRANSFER_CHUNKED);
    }

    /**
     * Returns the Content-Length of the headers, or -1 if there is none or it cannot be read.
     */
    public static long getContentLength(HeaderSet headers)
    {
        String cl = headers.getHeaderValueByID(HeaderID.CONTENT_LENGTH);
        if (cl == null)
            return -1;
        try
        {
            // repeated identical values ("10, 10") count once
            int comma = cl.indexOf(',');
            if (comma >= 0)
                cl = cl.substring(0, comma);
            long length = Long.parseLong(cl.trim());
            return (length < 0) ? -1 : length;
        }
        catch (NumberFormatException nfe)
        {
            return -1;
        }
    }

    /**
     * Decodes the raw body of a stored message: removes chunking and the content coding.
     */
    public static ByteArrayBuffer decodeContent(HttpMessage message) throws ParsingException
    {
        MessageBody body = message.getBody();
        byte[] raw = body.peekBytes();
        int length = Math.max(body.getLength(), 0);
        HeaderSet headers = message.getHeaders();
        boolean chunked = isChunked(headers);
        boolean encoded = headers.findHeaderByID(HeaderID.CONTENT_ENCODING) >= 0;
        if (!chunked && !encoded)
            return new ByteArrayBuffer(raw, length);
        BodyParser parser = chunked ? new BodyParserChunked() : new BodyParserUntilClose();
        ContentParser content_parser = ContentParserFactory.getFactory().prepareParserFor(message, true, true);
        parser.setContentParser(content_parser);
        parser.parseData(ByteBuffer.wrap(raw, 0, length));
        parser.finish();
        ByteArrayBuffer result = ((ContentSavingParser) content_parser).takeContentBuffer();
        ContentParserFactory.getFactory().recycle(content_parser);
        return result;
    }
}
