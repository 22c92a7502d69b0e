package com.dalvinia.net.http.extractor;

/**
 * A region found in content: [_match_start, _match_end).
 */
public class SearchResult
{
    public SearchResult(int start, int end)
    {
        _match_start = start;
        _match_end = end;
    }

    public int length()
    {
        return _match_end - _match_start;
    }

    /**
     * Returns the region of content as text.
     */
    public String getString(byte[] content)
    {
        return new String(content, _match_start, length(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString()
    {
        return "[" + _match_start + ',' + _match_end + ')';
    }

    public int _match_start;
    public int _match_end;
}
