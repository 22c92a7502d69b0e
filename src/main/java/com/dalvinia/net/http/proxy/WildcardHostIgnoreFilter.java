package com.dalvinia.net.http.proxy;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Matches hosts against a pattern in which '*' stands for any characters (e.g. "*.intranet.com"
 * or "192.168.*"), ignoring case.
 */
public class WildcardHostIgnoreFilter implements iProxyIgnoreCalculator
{
    /**
     * @param pattern the host pattern
     * @param ignore the answer for matching hosts (TRUE bypasses the proxy)
     */
    public WildcardHostIgnoreFilter(String pattern, Boolean ignore)
    {
        _pattern = pattern.trim();
        _ignore = ignore == null || ignore.booleanValue();
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : _pattern.toLowerCase(Locale.ENGLISH).toCharArray())
        {
            if (c == '*')
            {
                if (literal.length() > 0)
                    regex.append(Pattern.quote(literal.toString()));
                literal.setLength(0);
                regex.append(".*");
            }
            else
            {
                literal.append(c);
            }
        }
        if (literal.length() > 0)
            regex.append(Pattern.quote(literal.toString()));
        _regex = Pattern.compile(regex.toString());
    }

    @Override
    public boolean isIgnored(String host)
    {
        if (host == null)
            return false;
        String h = host.toLowerCase(Locale.ENGLISH);
        if (_regex.matcher(h).matches())
            return _ignore;
        // a pattern may name the port too
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon && _regex.matcher(h.substring(0, colon)).matches())
            return _ignore;
        return false;
    }

    @Override
    public String toString()
    {
        return _pattern;
    }

    private final String _pattern;
    private final boolean _ignore;
    private final Pattern _regex;

    private static final long serialVersionUID = 1L;
}
