/*
 * Removes the chunked transfer coding from a body as its bytes arrive, over any number of calls,
 * using four states: size line, chunk data, the line ending the data, and trailer lines. A size
 * line is gathered in _line, read as hexadecimal with any ';' extension dropped, and then that
 * many bytes go either to the chunk buffer or to deliverContent. A size of 0 switches to trailer
 * lines, and an empty trailer line sets _complete. A line or a chunk may be split across buffers
 * because the state is kept between calls, so reset must run before the parser serves another
 * body.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * A body in the chunked transfer coding: chunks of "size CRLF data CRLF", ended by a chunk of
 * size 0 and optional trailer lines.
 */
public class BodyParserChunked extends BodyParser
{
    public BodyParserChunked()
    {
    }

    /**
     * Sets a buffer that receives the dechunked bytes directly, instead of the content parser.
     */
    public void setChunkBuffer(ByteArrayBuffer buffer)
    {
        // reset sets this back to null, so the buffer has to be set again for each body.
        _chunk_buffer = buffer;
    }

    @Override
    public void reset()
    {
        super.reset();
        _chunk_buffer = null;
        _state = SIZE;
        _chunk_remaining = 0;
        // Drops a partly read line from an abandoned body, so it cannot prefix the next size line.
        _line.setLength(0);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) throws ParsingException
    {
        // Stops as soon as the body is complete, so bytes of a following message stay in buffer.
        while (buffer.hasRemaining() && !_complete)
        {
            switch (_state)
            {
                case SIZE:
                    if (readLine(buffer))
                    {
                        // Example: the line "1a;name=x" gives a size of 26.
                        _chunk_remaining = parseChunkSize(_line.toString());
                        _line.setLength(0);
                        _state = (_chunk_remaining == 0) ? TRAILER : DATA;
                    }
                    break;
                case DATA:
                {
                    // The int cast cannot overflow, because the result is at most
                    // buffer.remaining().
                    int n = (int) Math.min(buffer.remaining(), _chunk_remaining);
                    // The duplicate shares the bytes but has its own limit, so content covers only
                    // this chunk's slice while buffer moves past it.
                    ByteBuffer content = buffer.duplicate();
                    content.limit(content.position() + n);
                    buffer.position(buffer.position() + n);
                    if (_chunk_buffer != null)
                        ContentSavingParser.appendContent(_chunk_buffer, content);
                    else
                        deliverContent(content);
                    _chunk_remaining -= n;
                    if (_chunk_remaining == 0)
                        _state = DATA_END;
                    break;
                }
                case DATA_END:
                    // The CRLF after the chunk data; whatever the line holds is ignored.
                    if (readLine(buffer))
                    {
                        _line.setLength(0);
                        _state = SIZE;
                    }
                    break;
                case TRAILER:
                    if (readLine(buffer))
                    {
                        // Trailer lines are read and dropped, and only the empty line ends the
                        // body.
                        boolean empty = _line.length() == 0;
                        _line.setLength(0);
                        if (empty)
                            _complete = true;
                    }
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Reads up to the end of a line into _line (without terminator).
     *
     * @return true once the whole line is read
     */
    private boolean readLine(ByteBuffer buffer) throws ParsingException
    {
        // Bytes add to _line across calls; false means the buffer ran out in mid-line and the
        // partial line is kept.
        while (buffer.hasRemaining())
        {
            byte b = buffer.get();
            if (b == '\n')
            {
                int len = _line.length();
                // A bare LF also ends a line; a CR before it is removed.
                if (len > 0 && _line.charAt(len - 1) == '\r')
                    _line.setLength(len - 1);
                return true;
            }
            // The check comes before the append, so a line reaches MAX_LINE + 1 characters before
            // the next byte throws.
            if (_line.length() > MAX_LINE)
                throw new ParsingException("chunk header line too long");
            // Maps each byte to a char in the range 0 to 255.
            _line.append((char) (b & 0xff));
        }
        return false;
    }

    private static long parseChunkSize(String line) throws ParsingException
    {
        int semi = line.indexOf(';');
        // Spaces around the size are trimmed; a value that overflows a long throws
        // NumberFormatException and is reported as invalid.
        String size = (semi >= 0 ? line.substring(0, semi) : line).trim();
        try
        {
            long n = Long.parseLong(size, 16);
            // parseLong accepts a leading '-', so negative sizes are rejected here.
            if (n < 0)
                throw new ParsingException("negative chunk size: " + line);
            return n;
        }
        catch (NumberFormatException nfe)
        {
            throw new ParsingException("invalid chunk size: " + line, nfe);
        }
    }

    private static final int SIZE = 0;
    private static final int DATA = 1;
    private static final int DATA_END = 2;
    private static final int TRAILER = 3;
    private static final int MAX_LINE = 8192;

    private ByteArrayBuffer _chunk_buffer;
    private int _state = SIZE;
    private long _chunk_remaining = 0;
    private final StringBuilder _line = new StringBuilder(16);
}
