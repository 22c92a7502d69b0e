package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.StartLine;

import java.nio.ByteBuffer;

/**
 * Told by an HTTP parser about the parts of a message as they are parsed.
 */
public interface ParserListener
{
    /**
     * The start line is complete; data holds its bytes (with terminator) up to length.
     */
    void startLineParsed(StartLine startline, byte[] data, int length);

    /**
     * One header line has been read: data[start..start+length).
     */
    void headerParsed(byte[] data, int start, int length);

    /**
     * All headers are read; data holds the header block up to length.
     */
    void headersComplete(HeaderSet headers, byte[] data, int length);

    /**
     * Raw body bytes (as sent) were consumed; the buffer holds them between position and limit.
     */
    void bodyRawBytesParsed(ByteBuffer buffer);

    /**
     * The body is complete; data holds the raw body up to length, or is null if the raw body was
     * not kept.
     */
    void bodyComplete(byte[] data, int length);
}
