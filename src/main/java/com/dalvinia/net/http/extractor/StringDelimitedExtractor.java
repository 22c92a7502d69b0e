/*
 * Takes the bytes of a response body that lie between the n-th occurrence of a prefix and the next
 * occurrence of a suffix after it, and stores them unchanged in a user variable. A null prefix
 * starts at offset 0, and a null suffix runs to the end of the data. Only the first getDataLength
 * bytes of the peeked array are searched, using a plain byte-by-byte scan. A missing body, prefix
 * or suffix raises ExtractorSourceNotFoundException.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.util.ByteArrayBuffer;

/**
 * Extracts the bytes of the content between a prefix and a suffix.
 */
public class StringDelimitedExtractor extends BaseExtractor
{
    /**
     * @param prefix the bytes before the value; null starts at the beginning of the content
     * @param suffix the bytes after the value; null runs to the end of the content
     * @param match the 1-based occurrence of the prefix to use
     */
    public StringDelimitedExtractor(byte[] prefix, byte[] suffix, String variable_name, int match)
    {
        _prefix = prefix;
        _suffix = suffix;
        _variable_name = variable_name;
        // A match of 0 or less is clamped to 1, so it selects the first occurrence.
        _match = Math.max(1, match);
    }

    @Override
    public String getVariableName()
    {
        return _variable_name;
    }

    @Override
    public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException, OutOfDataError
    {
        ByteArrayBuffer content = (response == null) ? null : response.getContent();
        if (content == null)
            throw new ExtractorSourceNotFoundException("Response has no body");
        byte[] data = content.peekByteArray();
        int length = content.getDataLength();
        int start = 0;
        if (_prefix != null)
        {
            int found = -1;
            // Each pass searches from one byte past the previous hit, so occurrences may overlap.
            // For example, prefix "aa" in "aaa" with match 2 is found at 0 and then at 1, giving
            // start = 1 + 2 = 3.
            for (int n = 0; n < _match; n++)
            {
                found = indexOf(data, length, _prefix, found + 1);
                if (found < 0)
                    throw new ExtractorSourceNotFoundException("Prefix not found: " + new String(_prefix));
            }
            // The value begins right after the prefix, so the prefix bytes are never part of it.
            start = found + _prefix.length;
        }
        int end = length;
        if (_suffix != null)
        {
            // The suffix is searched from start, so it cannot overlap the prefix. A suffix that
            // directly follows the prefix gives end == start and an empty value.
            end = indexOf(data, length, _suffix, start);
            if (end < 0)
                throw new ExtractorSourceNotFoundException("Suffix not found: " + new String(_suffix));
        }
        // end is never less than start. indexOf only returns positions at or after from, and start
        // never exceeds length.
        byte[] value = new byte[end - start];
        System.arraycopy(data, start, value, 0, value.length);
        user.setVariable(_variable_name, value);
    }

    private static int indexOf(byte[] data, int length, byte[] pattern, int from)
    {
        outer:
        for (int i = Math.max(0, from); i <= length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
            {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    @Override
    public Object[] getMatchComponents()
    {
        // Null delimiters are shown as empty strings. The bytes are decoded with the platform
        // default charset.
        return new Object[] { _prefix == null ? "" : new String(_prefix), _suffix == null ? "" : new String(_suffix) };
    }

    @Override
    public String toString()
    {
        return "StringDelimitedExtractor, extract between '" + (_prefix == null ? "" : new String(_prefix)) + "' and '"
            + (_suffix == null ? "" : new String(_suffix)) + "' into user variable '" + _variable_name + "'"
            + getSuperString();
    }

    private final byte[] _prefix;
    private final byte[] _suffix;
    private final String _variable_name;
    private final int _match;

    private static final long serialVersionUID = 1L;
}
