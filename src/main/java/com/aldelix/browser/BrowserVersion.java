package com.aldelix.browser;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A browser version made only of numbers separated by dots, such as "96.0.4664.45". Versions
 * compare number by number; missing numbers count as 0.
 */
public final class BrowserVersion implements Comparable<BrowserVersion>, Serializable {
    private BrowserVersion(String text, long[] parts) {
        _text = text;
        _parts = parts;
    }

    /**
     * @param text version text
     * @return the version, or null if the text is not a dotted list of numbers
     */
    public static BrowserVersion parse(String text) {
        if (text == null)
            return null;
        String t = text.trim();
        if (t.length() == 0 || t.startsWith(".") || t.endsWith(".") || t.indexOf("..") >= 0)
            return null;
        String[] pieces = t.split("\\.");
        long[] parts = new long[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            String piece = pieces[i];
            if (piece.length() == 0 || piece.length() > 18)
                return null;
            for (int c = 0; c < piece.length(); c++) {
                if (!Character.isDigit(piece.charAt(c)) || piece.charAt(c) > '9')
                    return null;
            }
            parts[i] = Long.parseLong(piece);
        }
        return new BrowserVersion(t, parts);
    }

    /**
     * @return true if this version is the same as or newer than the other
     */
    public boolean atLeast(BrowserVersion other) {
        return compareTo(other) >= 0;
    }

    public int compareTo(BrowserVersion other) {
        int length = Math.max(_parts.length, other._parts.length);
        for (int i = 0; i < length; i++) {
            long a = i < _parts.length ? _parts[i] : 0;
            long b = i < other._parts.length ? other._parts[i] : 0;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof BrowserVersion) && compareTo((BrowserVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        int length = _parts.length;
        while (length > 1 && _parts[length - 1] == 0)
            length--;
        return Arrays.hashCode(Arrays.copyOf(_parts, length));
    }

    @Override
    public String toString() {
        return _text;
    }

    private final String _text;
    private final long[] _parts;

    private static final long serialVersionUID = 1L;
}
