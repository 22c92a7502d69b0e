package com.dalvinia.net.http.parsing;

import java.util.zip.Inflater;

/**
 * Decodes content with the "deflate" content coding as it arrives. The coding is meant to be a
 * zlib stream, but some servers send bare deflate data; the first two bytes tell which.
 */
public class ZlibContentParser extends InflatingContentParser
{
    public ZlibContentParser()
    {
    }

    @Override
    protected int readHeader(byte[] h, int length) throws ParsingException
    {
        if (length < 2)
            return -1;
        int cmf = h[0] & 0xff;
        int flg = h[1] & 0xff;
        boolean zlib = (cmf & 0x0f) == 8 && (cmf >> 4) <= 7 && ((cmf << 8) | flg) % 31 == 0;
        // the Inflater reads the zlib header itself, so no bytes are consumed here
        _inflater = new Inflater(!zlib);
        return 0;
    }
}
