/*
 * Splits a header value into its main value and its attributes. The bytes are decoded with the
 * default header charset, and the text before the first ';' outside quotes becomes the main value.
 * The rest is cut at each unquoted ';' into name=value parts, which are kept in order in two
 * parallel lists. A part without '=' gets a null value, and a quoted value loses its quotes and
 * backslash escapes. Duplicate names are all kept, and lookup by name returns the first one.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A header value of the form "value; name=value; name="quoted value"", as in Content-Type or
 * Content-Disposition, split into its main value and its attributes.
 */
public class HeaderValueAttributesMap
{
    public HeaderValueAttributesMap(byte[] data, int start, int length)
    {
        String text = new String(data, start, length, HttpConstants.getDefaultHeaderCharset());
        int i = 0;
        int n = text.length();
        // Quote-aware, so a ';' inside a quoted string does not split.
        int semi = indexOfUnquoted(text, ';', 0);
        _value = (semi < 0 ? text : text.substring(0, semi)).trim();
        // Attributes start after the semicolon, or there are none.
        i = (semi < 0) ? n : semi + 1;
        while (i < n)
        {
            int end = indexOfUnquoted(text, ';', i);
            if (end < 0)
                end = n;
            String part = text.substring(i, end).trim();
            // Empty parts, as from ";;" or a trailing ';', are skipped.
            if (part.length() > 0)
            {
                // Only the first '=' splits, so for filename="a=b.txt" the value is a=b.txt.
                int eq = part.indexOf('=');
                String name = (eq < 0 ? part : part.substring(0, eq)).trim();
                String value = (eq < 0) ? null : unquote(part.substring(eq + 1).trim());
                _names.add(name);
                _values.add(value);
            }
            i = end + 1;
        }
    }

    /**
     * Returns the main value, before the first ';'.
     */
    public String getValue()
    {
        return _value;
    }

    /**
     * index runs from 0 to the attribute count minus 1; other values throw from List.get.
     */
    public String getAttributeName(int index)
    {
        return _names.get(index);
    }

    public String getAttributeValue(int index)
    {
        return _values.get(index);
    }

    /**
     * Returns the value of the named attribute (name compared ignoring case), or null.
     */
    public String getAttributeValue(String name)
    {
        // Locale.ENGLISH keeps the case mapping independent of the default locale.
        String lower = name.toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < _names.size(); i++)
        {
            if (_names.get(i).toLowerCase(Locale.ENGLISH).equals(lower))
                return _values.get(i);
        }
        return null;
    }

    private static int indexOfUnquoted(String text, char c, int from)
    {
        boolean quoted = false;
        for (int i = from; i < text.length(); i++)
        {
            char x = text.charAt(i);
            if (x == '"')
                quoted = !quoted;
            else if (x == '\\' && quoted)
                i++;
            else if (x == c && !quoted)
                return i;
        }
        return -1;
    }

    private static String unquote(String value)
    {
        // Only a value quoted at both ends is changed; any other value is returned as it is.
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
        {
            StringBuilder buf = new StringBuilder(value.length());
            for (int i = 1; i < value.length() - 1; i++)
            {
                char c = value.charAt(i);
                // For "a\"b" this gives a"b; a backslash just before the closing quote is kept.
                if (c == '\\' && i + 1 < value.length() - 1)
                    c = value.charAt(++i);
                buf.append(c);
            }
            return buf.toString();
        }
        return value;
    }

    @Override
    public String toString()
    {
        // Values are written without their original quotes, so the output may not match the header
        // text.
        StringBuilder buf = new StringBuilder(_value);
        for (int i = 0; i < _names.size(); i++)
        {
            buf.append("; ").append(_names.get(i));
            if (_values.get(i) != null)
                buf.append('=').append(_values.get(i));
        }
        return buf.toString();
    }

    private final String _value;
    private final List<String> _names = new ArrayList<String>(2);
    private final List<String> _values = new ArrayList<String>(2);
}
