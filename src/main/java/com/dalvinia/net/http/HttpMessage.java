package com.dalvinia.net.http;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.BodyParser;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * An HTTP message: a start line, a header set and an optional body. The raw body holds the bytes
 * as sent (possibly chunked and compressed); {@link #getContent()} gives the decoded content.
 */
public abstract class HttpMessage implements Serializable, Cloneable
{
    protected HttpMessage(StartLine start_line, HeaderSet headers, MessageBody body)
    {
        _start_line = start_line;
        _headers = headers;
        _body = body;
    }

    public StartLine getStartLine()
    {
        return _start_line;
    }

    public HeaderSet getHeaders()
    {
        return _headers;
    }

    public void setHeaders(HeaderSet headers)
    {
        _headers = headers;
    }

    /**
     * Returns the body, or null if the message has none.
     */
    public MessageBody getBody()
    {
        return _body;
    }

    public void setBody(MessageBody body)
    {
        _body = body;
    }

    /**
     * Returns the number of bytes of the message as sent: start line, headers and raw body.
     */
    public int getLength()
    {
        int length = 0;
        if (_start_line != null)
            length += _start_line.getLengthWithLineTerminators();
        if (_headers != null)
            length += _headers.getLength();
        if (_body != null)
            length += Math.max(_body.getLength(), 0);
        return length;
    }

    /**
     * Returns an identifier of this message that stays the same across saving and loading.
     */
    public synchronized UUID getUUID()
    {
        if (_uuid == null)
            _uuid = UUID.randomUUID();
        return _uuid;
    }

    /**
     * Returns the decoded content of the body (without chunking and content coding), or null if
     * the message has no body. Content decoded on demand is cached softly.
     */
    public ByteArrayBuffer getContent()
    {
        if (_body == null)
            return null;
        ByteArrayBuffer content = _body.getContent();
        if (content != null)
            return content;
        if (_body.peekBytes() == null)
            return null;
        try
        {
            content = BodyParser.decodeContent(this);
        }
        catch (ParsingException pe)
        {
            Debug.log.out("HttpMessage.getContent() - unable to decode content, using raw body", pe);
            content = new ByteArrayBuffer(_body.peekBytes(), Math.max(_body.getLength(), 0));
        }
        _body.setContentCache(new SoftReference<ByteArrayBuffer>(content));
        return content;
    }

    /**
     * Stores the decoded content of the body, kept for as long as the body lives. Used by the
     * parsers, which decode while they read.
     */
    public void setContent(ByteArrayBuffer content)
    {
        if (_body == null)
            _body = new MessageBody(null, 0);
        _body.setContentCache(content);
    }

    /**
     * Returns the decoded content as text, decoded with the charset of the Content-Type header
     * (ISO-8859-1 when none is given). Returns null when there is no content.
     */
    public String getTextContent()
    {
        if (_body == null)
            return null;
        String text = _body.peekTextContent();
        if (text != null)
            return text;
        ByteArrayBuffer content = getContent();
        if (content == null)
            return null;
        text = new String(content.peekByteArray(), 0, content.getDataLength(), getTextCharset());
        _body.setTextContent(text);
        return text;
    }

    /**
     * Returns the charset named by the Content-Type header, or null if it names none.
     */
    public String getSpecifiedTextCharsetName()
    {
        if (_headers == null)
            return null;
        HeaderValueAttributesMap map = _headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
        if (map == null)
            return null;
        return map.getAttributeValue("charset");
    }

    /**
     * Returns the charset used for the text content.
     */
    public Charset getTextCharset()
    {
        String name = getSpecifiedTextCharsetName();
        if (name != null)
        {
            try
            {
                return Charset.forName(name);
            }
            catch (Exception e)
            {
                // unknown or illegal charset name: fall back to the default
            }
        }
        return HttpConstants.getDefaultHeaderCharset();
    }

    /**
     * Returns the value of the Content-Type header without its parameters (e.g. "text/html"), or
     * null if there is none.
     */
    public String getContentType()
    {
        if (_headers == null)
            return null;
        return MimeTypeMap.getMimeTypeFromContentTypeHeader(_headers.getHeaderValueByID(HeaderID.CONTENT_TYPE));
    }

    /**
     * Copies the start line, headers and body (with any kept content) into a new message.
     */
    @Override
    public Object clone()
    {
        try
        {
            HttpMessage copy = (HttpMessage) super.clone();
            if (_start_line != null)
                copy._start_line = (StartLine) _start_line.clone();
            if (_headers != null)
                copy._headers = new HeaderSet(java.util.Arrays.copyOf(_headers.peekBytes(), _headers.getLength()));
            if (_body != null)
            {
                copy._body = (MessageBody) _body.clone();
                // content that exists only decoded (raw bytes not kept) is carried over
                if (_body.peekBytes() == null)
                {
                    ByteArrayBuffer content = _body.getContent();
                    if (content != null)
                        copy._body.setContentCache(new ByteArrayBuffer(content.getByteArrayCopy()));
                }
            }
            return copy;
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new IllegalStateException(cnse);
        }
    }

    /**
     * Returns the message as text, with its body.
     */
    @Override
    public String toString()
    {
        return toString(true);
    }

    /**
     * Returns the message as text; the body is included only when include_body is true.
     */
    public String toString(boolean include_body)
    {
        StringBuilder buf = new StringBuilder();
        if (_start_line != null)
            buf.append(_start_line).append("\r\n");
        if (_headers != null)
            buf.append(_headers);
        if (include_body && _body != null && _body.peekBytes() != null)
            buf.append(new String(_body.peekBytes(), 0, Math.max(_body.getLength(), 0), HttpConstants.getDefaultHeaderCharset()));
        return buf.toString();
    }

    protected StartLine _start_line;
    protected HeaderSet _headers;
    protected MessageBody _body;
    private UUID _uuid;

    private static final long serialVersionUID = 1L;
}
