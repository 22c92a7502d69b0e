/*
 * Checks the gzip header at the start of the content and finds where the deflate data begins.
 * readHeader looks at the first length bytes in h. It throws as soon as a byte that is present
 * shows wrong content, returns -1 while those bytes don't yet hold the whole header, and otherwise
 * creates a raw Inflater and returns the header's length.
 */
package com.dalvinia.net.http.parsing;

import java.util.zip.Inflater;

/**
 * Decodes content with the "gzip" content coding as it arrives.
 */
public class GZipContentParser extends InflatingContentParser
{
    public GZipContentParser()
    {
    }

    @Override
    protected int readHeader(byte[] h, int length) throws ParsingException
    {
        // Each fixed byte is checked as soon as it is present, so non-gzip content fails before 10
        // bytes arrive.
        if (length >= 1 && (h[0] & 0xff) != 0x1f)
            throw new ParsingException("not gzip content");
        if (length >= 2 && (h[1] & 0xff) != 0x8b)
            throw new ParsingException("not gzip content");
        if (length >= 3 && h[2] != 8)
            throw new ParsingException("unsupported gzip compression method " + h[2]);
        // The fixed part is 10 bytes, with the flag byte at index 3.
        if (length < 10)
            return -1;
        int flags = h[3] & 0xff;
        int pos = 10;
        if ((flags & FEXTRA) != 0)
        {
            if (length < pos + 2)
                return -1;
            // XLEN is little-endian: for the bytes 0x05 0x00, xlen is 5 and pos goes from 10 to
            // 17.
            int xlen = (h[pos] & 0xff) | ((h[pos + 1] & 0xff) << 8);
            pos += 2 + xlen;
            if (length < pos)
                return -1;
        }
        if ((flags & FNAME) != 0)
        {
            pos = skipZeroTerminated(h, pos, length);
            if (pos < 0)
                return -1;
        }
        if ((flags & FCOMMENT) != 0)
        {
            pos = skipZeroTerminated(h, pos, length);
            if (pos < 0)
                return -1;
        }
        if ((flags & FHCRC) != 0)
        {
            pos += 2;
            if (length < pos)
                return -1;
        }
        // true selects raw deflate data without a zlib wrapper, which is what follows the gzip
        // header.
        _inflater = new Inflater(true);
        return pos;
    }

    private static int skipZeroTerminated(byte[] h, int pos, int length)
    {
        while (pos < length)
        {
            // Returns the index just after the zero byte, or -1 if the terminator is not yet
            // present.
            if (h[pos++] == 0)
                return pos;
        }
        return -1;
    }

    private static final int FHCRC = 2;
    private static final int FEXTRA = 4;
    private static final int FNAME = 8;
    private static final int FCOMMENT = 16;
}
