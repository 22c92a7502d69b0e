package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.fields.asm2.FieldNameEquivalencyContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the text matched by a group of a regular expression from a part of the response.
 */
public class RegExExtractor extends BaseExtractor
{
    /**
     * @param regex the regular expression
     * @param variable_name the variable assigned
     * @param group the group whose text is taken (0 for the whole match)
     * @param match the 1-based match to take
     * @param source the part of the response searched
     */
    public RegExExtractor(String regex, String variable_name, int group, int match, HttpMessageFilter source)
    {
        _pattern = Pattern.compile(regex);
        _variable_name = variable_name;
        _group = group;
        _match = Math.max(1, match);
        _source = (source == null) ? HttpMessageFilters.CONTENT : source;
    }

    public Pattern getPattern()
    {
        return _pattern;
    }

    @Override
    public String getVariableName()
    {
        return _variable_name;
    }

    @Override
    public boolean requiresContent()
    {
        return _source != HttpMessageFilters.HEADERS;
    }

    @Override
    public void extractData(HttpRequest request, HttpResponse response, UserState user, DataSourceAssembler assembler)
        throws ExtractorSourceNotFoundException, OutOfDataError
    {
        String text = _source.captureText(response);
        if (text == null)
            throw new ExtractorSourceNotFoundException("Response has no text to search");
        Matcher m = _pattern.matcher(text);
        int found = 0;
        while (m.find())
        {
            if (++found == _match)
            {
                String value = m.group(_group);
                if (value == null)
                    value = "";
                user.setVariable(_variable_name, value.getBytes(response.getTextCharset()));
                return;
            }
        }
        throw new ExtractorSourceNotFoundException("No match " + _match + " for " + _pattern.pattern());
    }

    @Override
    public Object[] getMatchComponents()
    {
        return new Object[] { _pattern.pattern() };
    }

    @Override
    public String toString()
    {
        return "RegExExtractor, extract '" + _pattern.pattern() + "' group " + _group + " into user variable '"
            + _variable_name + "'" + getSuperString();
    }

    /**
     * How two texts compare once their encodings are undone.
     */
    public enum EquivalencyResult
    {
        /** The same text. */
        EQUAL,
        /** Different texts that the equivalency family holds to be the same. */
        EQUIVALENT,
        /** Different texts. */
        DIFFERENT
    }

    /**
     * Compares two texts after URL and HTML decoding; different texts may still be equivalent
     * in the given family of field names.
     */
    public static EquivalencyResult equivalentIgnoreEncoding(FieldNameEquivalencyContext.Equivalency family, String a,
                                                             String b)
    {
        if (equalsIgnoreEncoding(a, b))
            return EquivalencyResult.EQUAL;
        if (family != null && a != null && b != null && family.isEquivalent(decode(a), decode(b)))
            return EquivalencyResult.EQUIVALENT;
        return EquivalencyResult.DIFFERENT;
    }

    /**
     * Tests whether two texts are equal after URL and HTML decoding.
     */
    public static boolean equalsIgnoreEncoding(String a, String b)
    {
        if (a == null || b == null)
            return a == b;
        if (a.equals(b))
            return true;
        return decode(a).equals(decode(b));
    }

    /**
     * Undoes URL encoding (%XX, '+') and the common HTML character references.
     */
    static String decode(String text)
    {
        String s = text;
        if (s.indexOf('&') >= 0)
            s = decodeEntities(s);
        if (s.indexOf('%') >= 0 || s.indexOf('+') >= 0)
        {
            try
            {
                s = URLDecoder.decode(s, "UTF-8");
            }
            catch (IllegalArgumentException | UnsupportedEncodingException e)
            {
                // not URL encoded after all
            }
        }
        return s;
    }

    private static String decodeEntities(String s)
    {
        StringBuilder buf = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            int semi = (c == '&') ? s.indexOf(';', i) : -1;
            if (semi > i && semi - i <= 10)
            {
                String entity = s.substring(i + 1, semi);
                String replacement = null;
                if (entity.equals("amp"))
                    replacement = "&";
                else if (entity.equals("lt"))
                    replacement = "<";
                else if (entity.equals("gt"))
                    replacement = ">";
                else if (entity.equals("quot"))
                    replacement = "\"";
                else if (entity.equals("apos"))
                    replacement = "'";
                else if (entity.startsWith("#"))
                {
                    try
                    {
                        int code = entity.startsWith("#x") || entity.startsWith("#X")
                            ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                        replacement = new String(Character.toChars(code));
                    }
                    catch (IllegalArgumentException iae)
                    {
                        replacement = null;
                    }
                }
                if (replacement != null)
                {
                    buf.append(replacement);
                    i = semi + 1;
                    continue;
                }
            }
            buf.append(c);
            i++;
        }
        return buf.toString();
    }

    private final Pattern _pattern;
    private final String _variable_name;
    private final int _group;
    private final int _match;
    private final HttpMessageFilter _source;

    private static final long serialVersionUID = 1L;
}
