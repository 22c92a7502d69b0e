/*
 * Searches HTML held as a byte array by scanning bytes, without building a document tree. The
 * position-based getAttributeValue walks backward to a quote or '=' to find the value around a
 * position. Unless alternatives are allowed, it then requires that position to lie inside a tag
 * found by enclosingTag. enclosingTag walks back to '<' and forward with findTagEnd, which ignores
 * '>' inside attribute quotes. parentTagStart finds an enclosing start tag by name, and the
 * name-based getAttributeValue reads one attribute from such a tag range. All results are
 * half-open SearchResult ranges.
 */
package com.dalvinia.net.http.extractor;

/**
 * Light-weight searches in HTML content held as bytes: the attribute value around a position,
 * the tag around a position, the attributes of a tag and the enclosing tag of a given name.
 */
public final class TextContentParser
{
    /**
     * The class only has static methods and is never instantiated.
     */
    private TextContentParser()
    {
    }

    /**
     * Returns the attribute value (without quotes) that contains the position, or null if the
     * position is not inside an attribute value. With allow_alternatives, any quoted string
     * counts, also outside tags.
     */
    public static SearchResult getAttributeValue(byte[] content, int content_length, int pos,
                                                 boolean allow_alternatives)
    {
        // pos may equal content_length, which means the position just after the last byte.
        if (pos < 0 || pos > content_length)
            return null;
        SearchResult result = null;
        // The walk starts at the byte before pos, so a position right after an opening quote still
        // finds that quote.
        for (int i = pos - 1; i >= 0; i--)
        {
            byte b = content[i];
            if (b == '"' || b == '\'')
            {
                int j = i - 1;
                while (j >= 0 && isSpace(content[j]))
                    j--;
                // A quote opens a value only when the nearest non-space byte before it is '=', as
                // in href = "x". With allow_alternatives any quote counts.
                if ((j >= 0 && content[j] == '=') || allow_alternatives)
                {
                    // The closing quote is searched from pos. A value that is never closed yields
                    // null.
                    int end = indexOf(content, b, pos, content_length);
                    if (end < 0)
                        return null;
                    result = new SearchResult(i + 1, end);
                }
                // The first quote found ends the walk, whether or not it produced a result.
                break;
            }
            if (b == '=')
            {
                int start = i + 1;
                while (start < pos && isSpace(content[start]))
                    start++;
                int end = start;
                while (end < content_length && !isSpace(content[end]) && content[end] != '>')
                    end++;
                // Example: in <a x=bc>, '=' is at 4 and pos is 6. start becomes 5, end stops at
                // '>' (7), and the result is [5,7), "bc".
                if (end >= pos && start <= pos)
                    result = new SearchResult(start, end);
                break;
            }
            // Crossing a tag boundary before any quote or '=' means the position is not in an
            // attribute value.
            if (b == '<' || b == '>')
                break;
        }
        if (result == null)
            return null;
        // This second check rejects '=' or quotes in plain text between tags.
        if (!allow_alternatives && enclosingTag(content, content_length, pos) == null)
            return null;
        return result;
    }

    /**
     * Returns the tag (from '<' to '>' inclusive) that contains the position, or null.
     */
    public static SearchResult enclosingTag(byte[] content, int content_length, int pos)
    {
        int start = -1;
        // A '>' exactly at pos is allowed, so a position on a tag's closing bracket still belongs
        // to that tag. Any other '>' before the '<' means pos is between tags.
        for (int i = Math.min(pos, content_length - 1); i >= 0; i--)
        {
            if (content[i] == '<')
            {
                start = i;
                break;
            }
            if (content[i] == '>' && i != pos)
                return null;
        }
        // A '<' must be followed by an ASCII letter. End tags "</", "<!" constructs and stray '<'
        // therefore give null.
        if (start < 0 || start + 1 >= content_length || !isLetter(content[start + 1]))
            return null;
        int end = findTagEnd(content, content_length, start);
        // findTagEnd gives -1 for an unterminated tag. end < pos means the tag closed before the
        // position.
        if (end < 0 || end < pos)
            return null;
        // end + 1 makes the range include the closing '>'.
        return new SearchResult(start, end + 1);
    }

    /**
     * Returns the value (without quotes) of the named attribute of the tag, compared ignoring
     * case, or null if the tag has no such attribute or it has no value.
     */
    public static SearchResult getAttributeValue(byte[] content, SearchResult tag, byte[] attribute_name)
    {
        // The range skips the '<' at the start and stops before the '>' at the end.
        int i = tag._match_start + 1;
        int end = tag._match_end - 1;
        // skip the tag name
        while (i < end && !isSpace(content[i]) && content[i] != '>' && content[i] != '/')
            i++;
        while (i < end)
        {
            while (i < end && (isSpace(content[i]) || content[i] == '/'))
                i++;
            int name_start = i;
            while (i < end && !isSpace(content[i]) && content[i] != '=' && content[i] != '>' && content[i] != '/')
                i++;
            int name_end = i;
            // A byte that cannot start a name, such as a stray '=' or '>', is skipped so that the
            // loop always advances.
            if (name_end == name_start)
            {
                i++;
                continue;
            }
            while (i < end && isSpace(content[i]))
                i++;
            SearchResult value = null;
            // An attribute without '=' keeps value null, so a matching bare attribute returns
            // null, the same as an absent one.
            if (i < end && content[i] == '=')
            {
                i++;
                while (i < end && isSpace(content[i]))
                    i++;
                if (i < end && (content[i] == '"' || content[i] == '\''))
                {
                    byte quote = content[i];
                    int value_start = i + 1;
                    int value_end = indexOf(content, quote, value_start, end);
                    // An unclosed quote makes the value run to the end of the tag.
                    if (value_end < 0)
                        value_end = end;
                    value = new SearchResult(value_start, value_end);
                    i = value_end + 1;
                }
                else
                {
                    int value_start = i;
                    while (i < end && !isSpace(content[i]) && content[i] != '>')
                        i++;
                    value = new SearchResult(value_start, i);
                }
            }
            // The first attribute whose name matches wins, and later duplicates are ignored.
            if (equalsIgnoreCase(content, name_start, name_end - name_start, attribute_name))
                return value;
        }
        return null;
    }

    /**
     * Returns the start tag named tag_name (e.g. FORM) that encloses the position, or null.
     */
    public static SearchResult parentTagStart(byte[] content, int pos, byte[] tag_name)
    {
        // The first candidate is the latest '<' whose "<NAME" still fits before pos.
        for (int i = pos - tag_name.length - 1; i >= 0; i--)
        {
            if (content[i] != '<')
                continue;
            // Walking back, an end tag of the name found before any start tag means the element
            // closed before pos.
            if (content[i + 1] == '/' && i + 2 + tag_name.length <= pos
                && equalsIgnoreCase(content, i + 2, tag_name.length, tag_name))
                return null; // the element was closed before the position
            if (equalsIgnoreCase(content, i + 1, tag_name.length, tag_name))
            {
                int after = i + 1 + tag_name.length;
                // The byte after the name must be a space, '>' or '/', so that for example <FORMX
                // is not taken for FORM.
                if (after < pos && (isSpace(content[after]) || content[after] == '>' || content[after] == '/'))
                {
                    // Passing pos as the limit requires the start tag's '>' to lie before pos.
                    // Otherwise the search gives null instead of looking further back.
                    int end = findTagEnd(content, pos, i);
                    if (end < 0)
                        return null;
                    return new SearchResult(i, end + 1);
                }
            }
        }
        return null;
    }

    private static int findTagEnd(byte[] content, int content_length, int start)
    {
        // quote is 0 while outside a quoted attribute value.
        byte quote = 0;
        for (int i = start + 1; i < content_length; i++)
        {
            byte b = content[i];
            if (quote != 0)
            {
                if (b == quote)
                    quote = 0;
            }
            else if (b == '"' || b == '\'')
            {
                // only quotes that open an attribute value count
                int j = i - 1;
                // j stops at start, where the byte is '<' and never '='. Quotes not preceded by
                // '=' are treated as ordinary bytes.
                while (j > start && isSpace(content[j]))
                    j--;
                if (content[j] == '=')
                    quote = b;
            }
            else if (b == '>')
            {
                return i;
            }
            else if (b == '<')
            {
                // A '<' outside quotes before any '>' means the tag is unterminated.
                return -1;
            }
        }
        return -1;
    }

    private static int indexOf(byte[] content, byte b, int from, int to)
    {
        for (int i = from; i < to; i++)
        {
            if (content[i] == b)
                return i;
        }
        return -1;
    }

    private static boolean equalsIgnoreCase(byte[] content, int offset, int length, byte[] name)
    {
        // Ranges running past the array or differing in length compare as unequal rather than
        // throwing.
        if (length != name.length || offset < 0 || offset + length > content.length)
            return false;
        for (int i = 0; i < length; i++)
        {
            int a = content[offset + i] & 0xff;
            int b = name[i] & 0xff;
            // Masking with 0xff gives code points 0 to 255, so Character.toLowerCase folds ASCII
            // and Latin-1 letters.
            if (a != b && Character.toLowerCase(a) != Character.toLowerCase(b))
                return false;
        }
        return true;
    }

    private static boolean isSpace(byte b)
    {
        // The set of spaces is space, tab, CR, LF and form feed; a vertical tab is not a space
        // here.
        return b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f';
    }

    private static boolean isLetter(byte b)
    {
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z');
    }
}
