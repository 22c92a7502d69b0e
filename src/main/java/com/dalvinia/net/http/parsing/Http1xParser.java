package com.dalvinia.net.http.parsing;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Parses one HTTP/1.x message at a time from the bytes of a connection: start line, headers and
 * body. Subclasses say how the start line is read and how the body is framed.
 */
public abstract class Http1xParser
{
    protected Http1xParser()
    {
    }

    public void setPreserveRawContent(boolean preserve)
    {
        _preserve_raw_content = preserve;
    }

    public boolean willPreserveRawContent()
    {
        return _preserve_raw_content;
    }

    public void setParserListener(ParserListener listener)
    {
        _listener = listener;
    }

    /**
     * Sets whether the decoded content of the body is kept. May be changed from
     * {@link ParserListener#headersComplete}, before the body is read.
     */
    public void setContentSavingEnabled(boolean enabled)
    {
        _save_content = enabled;
    }

    public void setBodyParserPool(BodyParserPool pool)
    {
        _pool = pool;
    }

    /**
     * Drops the message in progress and waits for the start of the next one.
     */
    public void reset()
    {
        recycleBodyParser();
        _state = START_LINE;
        _head_length = 0;
        _line_start = 0;
        _start_line_length = 0;
        _save_content = true;
        _message = null;
        _start_line = null;
        _raw = null;
    }

    /**
     * Consumes bytes of the message from buffer. Parsing stops at the end of the message; bytes
     * after it stay in the buffer.
     */
    public void parseData(ByteBuffer buffer) throws ParsingException
    {
        while (buffer.hasRemaining() && _state != COMPLETE)
        {
            if (_state == BODY)
            {
                parseBody(buffer);
                continue;
            }
            byte b = buffer.get();
            if (_state == START_LINE && _head_length == 0 && (b == '\r' || b == '\n'))
                continue; // empty lines between messages
            appendHead(b);
            if (b != '\n')
                continue;
            if (_state == START_LINE)
            {
                _start_line_length = _head_length;
                _line_start = _head_length;
                StartLine line = createStartLine(_head, _start_line_length);
                _start_line = line;
                _state = HEADERS;
                startLine(line);
                if (_listener != null)
                    _listener.startLineParsed(line, _head, _start_line_length);
            }
            else
            {
                int line_length = _head_length - _line_start;
                boolean empty = (line_length == 1) || (line_length == 2 && _head[_line_start] == '\r');
                if (empty)
                {
                    headersComplete();
                }
                else if (_listener != null)
                {
                    _listener.headerParsed(_head, _line_start, line_length);
                }
                _line_start = _head_length;
            }
        }
    }

    public boolean isHeaderComplete()
    {
        return _state == BODY || _state == COMPLETE;
    }

    public boolean isComplete()
    {
        return _state == COMPLETE;
    }

    /**
     * Tests whether any byte of a message has been read.
     */
    public boolean isStarted()
    {
        return _head_length > 0;
    }

    /**
     * Ends the message because the connection closed. A body that ends with the connection is
     * completed; a body cut short is completed with what arrived.
     */
    public void finish()
    {
        if (_state != BODY)
            return;
        try
        {
            if (!_body_parser.finish() && _debug)
                Debug.log.out("Http1xParser.finish() - message body cut short by connection close");
        }
        catch (ParsingException pe)
        {
            Debug.log.out("Http1xParser.finish() - unable to decode content", pe);
        }
        bodyComplete();
    }

    /**
     * Returns the message being parsed (once its headers are read), or null.
     */
    protected HttpMessage peekMessage()
    {
        return _message;
    }

    /**
     * Creates the start line from its bytes.
     */
    protected abstract StartLine createStartLine(byte[] data, int length) throws ParsingException;

    /**
     * Creates the message once its headers are read.
     */
    protected abstract HttpMessage createMessage(StartLine start_line, HeaderSet headers);

    /**
     * Returns the body parser of the message, or null if the message has no body. The parser has
     * no content parser yet.
     */
    protected abstract BodyParser createBodyParser(HttpMessage message);

    /**
     * Tests whether the message is an interim message that the parser skips.
     */
    protected boolean isInterim(HttpMessage message)
    {
        return false;
    }

    /**
     * Called once the start line is read.
     */
    protected void startLine(StartLine line) throws ParsingException
    {
    }

    protected BodyParserFixed getFixedParser()
    {
        return (_pool != null) ? _pool.getFixedParser() : new BodyParserFixed();
    }

    protected BodyParserChunked getChunkedParser()
    {
        return (_pool != null) ? _pool.getChunkedParser() : new BodyParserChunked();
    }

    protected BodyParserUntilClose getUntilCloseParser()
    {
        return (_pool != null) ? _pool.getUntilCloseParser() : new BodyParserUntilClose();
    }

    private void appendHead(byte b) throws ParsingException
    {
        if (_head_length == _head.length)
        {
            if (_head.length >= MAX_HEAD_LENGTH)
                throw new ParsingException("message header too long");
            _head = Arrays.copyOf(_head, _head.length * 2);
        }
        _head[_head_length++] = b;
    }

    private void headersComplete() throws ParsingException
    {
        int headers_length = _head_length - _start_line_length;
        byte[] header_bytes = Arrays.copyOfRange(_head, _start_line_length, _head_length);
        HeaderSetMap map = HeaderParser.parse(header_bytes, 0, headers_length);
        HeaderSet headers = new HeaderSet();
        headers.setBytes(header_bytes, headers_length, map);
        headers.clearDirtyFlag();
        _message = createMessage(_start_line, headers);
        if (isInterim(_message))
        {
            // an interim response (e.g. 100 Continue) is followed by the real one
            _state = START_LINE;
            _head_length = 0;
            _line_start = 0;
            _start_line_length = 0;
            _message = null;
            return;
        }
        if (_listener != null)
            _listener.headersComplete(headers, header_bytes, headers_length);

        _body_parser = createBodyParser(_message);
        if (_body_parser == null)
        {
            _state = COMPLETE;
            if (_listener != null)
                _listener.bodyComplete(null, 0);
            return;
        }
        if (_preserve_raw_content)
        {
            _raw = new ByteArrayBuffer(RAW_INITIAL_CAPACITY);
            _body_parser.setRawBuffer(_raw);
        }
        // decoded content is kept unless the raw body already is the content
        boolean plain = !BodyParser.isChunked(headers)
            && headers.findHeaderByID(com.dalvinia.net.http.HeaderID.CONTENT_ENCODING) < 0;
        boolean save = _save_content && !(plain && _preserve_raw_content);
        ContentParserFactory.createParserFor(_body_parser, _message, save, true);
        _state = BODY;
        if (_body_parser.isComplete())
            bodyComplete();
    }

    private void parseBody(ByteBuffer buffer) throws ParsingException
    {
        int start = buffer.position();
        _body_parser.parseData(buffer);
        if (_listener != null && buffer.position() > start)
        {
            ByteBuffer consumed = buffer.duplicate();
            consumed.position(start);
            consumed.limit(buffer.position());
            _listener.bodyRawBytesParsed(consumed);
        }
        if (_body_parser.isComplete())
            bodyComplete();
    }

    private void bodyComplete()
    {
        MessageBody body;
        if (_raw != null)
            body = new MessageBody(_raw.peekByteArray(), _raw.getDataLength());
        else
            body = new MessageBody(null, 0);
        _message.setBody(body);
        ContentParser content_parser = _body_parser.getContentParser();
        if (content_parser instanceof ContentSavingParser)
            _message.setContent(((ContentSavingParser) content_parser).takeContentBuffer());
        _state = COMPLETE;
        if (_listener != null)
        {
            if (_raw != null)
                _listener.bodyComplete(_raw.peekByteArray(), _raw.getDataLength());
            else
                _listener.bodyComplete(null, 0);
        }
        _raw = null;
        recycleBodyParser();
    }

    private void recycleBodyParser()
    {
        if (_body_parser == null)
            return;
        if (_pool != null)
        {
            _pool.recycle(_body_parser);
        }
        else
        {
            ContentParserFactory.getFactory().recycle(_body_parser.getContentParser());
            _body_parser.reset();
        }
        _body_parser = null;
    }

    private static final int START_LINE = 0;
    private static final int HEADERS = 1;
    private static final int BODY = 2;
    private static final int COMPLETE = 3;

    private static final int MAX_HEAD_LENGTH = 1 << 20;
    private static final int RAW_INITIAL_CAPACITY = 4096;

    private int _state = START_LINE;
    private byte[] _head = new byte[1024];
    private int _head_length = 0;
    private int _line_start = 0;
    private int _start_line_length = 0;
    private boolean _preserve_raw_content = true;
    private boolean _save_content = true;
    private ParserListener _listener;
    private BodyParserPool _pool;
    private BodyParser _body_parser;
    private ByteArrayBuffer _raw;
    private HttpMessage _message;
    private StartLine _start_line;

    protected static boolean _debug = false;
}
