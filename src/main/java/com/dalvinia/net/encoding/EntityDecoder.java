/*
 * Decodes HTML character references, either in bytes read as ISO-8859-1 or in text, and then
 * passes the result to a sub decoder. Both decode methods scan for '&', look for a ';' within
 * MAX_REFERENCE_LENGTH positions and ask lookup for a code point from a numeric reference or the
 * ENTITIES table; an unknown or unterminated reference is copied unchanged. capture and
 * toDecodedForm run this step and then the sub decoder.
 */
package com.dalvinia.net.encoding;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes the character references of HTML text (&amp;amp;, &amp;#39;, &amp;#x2F; ...), as a browser
 * does when it reads an attribute value, and then hands the result to a sub decoder, for example
 * one that encodes it for a form post.
 * <p>
 * Bytes are read as ISO-8859-1, so bytes outside references are kept as they are; a reference to a
 * character above U+00FF is written in UTF-8. A reference that is not recognized is kept as text.
 */
public class EntityDecoder implements IChainedDecoder, Serializable {
    public EntityDecoder(IVariableDecoder sub_decoder) {
        // A null sub decoder becomes NULL_DECODER, so capture, toDecodedForm, equals and hashCode
        // never see null.
        _sub_decoder = sub_decoder == null ? IVariableDecoder.NULL_DECODER : sub_decoder;
    }

    /**
     * @param sub_decoder the decoding wanted after HTML text has been read
     * @return a decoder for values read from HTML text that then applies sub_decoder
     */
    public static IVariableDecoder suggestDecoder(IVariableDecoder sub_decoder) {
        return new EntityDecoder(sub_decoder);
    }

    public IVariableDecoder getSubDecoder() {
        return _sub_decoder;
    }

    public byte[] capture(byte[] content, int offset, int length) {
        // The decoded array starts at index 0, so the sub decoder gets all of it rather than the
        // caller's offset and length.
        byte[] decoded = decode(content, offset, length);
        return _sub_decoder.capture(decoded, 0, decoded.length);
    }

    public CharSequence toDecodedForm(CharSequence content) {
        return _sub_decoder.toDecodedForm(decode(content));
    }

    /**
     * Decodes the character references of the bytes.
     */
    public static byte[] decode(byte[] content, int offset, int length) {
        int end = offset + length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        int i = offset;
        while (i < end) {
            byte b = content[i];
            if (b == '&') {
                int semi = -1;
                // The ';' must fall at most ten positions after '&', so a name holds at most nine
                // characters; for example "&amp;" finds ';' four positions on, giving the name
                // "amp".
                for (int j = i + 1; j < end && j - i <= MAX_REFERENCE_LENGTH; j++) {
                    if (content[j] == ';') {
                        semi = j;
                        break;
                    }
                }
                // Requiring semi beyond i + 1 rules out "&;", so lookup always gets a name of at
                // least one character.
                if (semi > i + 1) {
                    String name = new String(content, i + 1, semi - i - 1, StandardCharsets.ISO_8859_1);
                    int code = lookup(name);
                    if (code >= 0) {
                        writeCodePoint(out, code);
                        i = semi + 1;
                        continue;
                    }
                }
            }
            // A lone '&' and an unterminated or unknown reference all fall through here, copying
            // the '&' and moving on one byte so the rest is rescanned as plain text.
            out.write(b);
            i++;
        }
        return out.toByteArray();
    }

    /**
     * Decodes the character references of the text.
     */
    public static String decode(CharSequence content) {
        int length = content.length();
        StringBuilder out = new StringBuilder(length);
        int i = 0;
        while (i < length) {
            char c = content.charAt(i);
            if (c == '&') {
                int semi = -1;
                for (int j = i + 1; j < length && j - i <= MAX_REFERENCE_LENGTH; j++) {
                    if (content.charAt(j) == ';') {
                        semi = j;
                        break;
                    }
                }
                if (semi > i + 1) {
                    int code = lookup(content.subSequence(i + 1, semi).toString());
                    if (code >= 0) {
                        // appendCodePoint writes a surrogate pair for code points above U+FFFF;
                        // the range check in lookup keeps it from receiving an invalid value.
                        out.appendCodePoint(code);
                        i = semi + 1;
                        continue;
                    }
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * @param name the text between '&amp;' and ';'
     * @return the code point, or -1 if the reference is not known
     */
    private static int lookup(String name) {
        if (name.charAt(0) == '#') {
            try {
                int code;
                // "#x" or "#X" selects hexadecimal, so "&#x2F;" gives 47 and "&#39;" gives 39; an
                // empty or malformed number throws NumberFormatException and the reference is
                // rejected.
                if (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X'))
                    code = Integer.parseInt(name.substring(2), 16);
                else
                    code = Integer.parseInt(name.substring(1));
                // Values above Character.MAX_CODE_POINT are rejected, so such a reference is kept
                // as text instead of being written.
                if (code < 0 || code > Character.MAX_CODE_POINT)
                    return -1;
                return code;
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }
        Integer code = ENTITIES.get(name);
        return code == null ? -1 : code.intValue();
    }

    private static void writeCodePoint(ByteArrayOutputStream out, int code) {
        // Code points below 0x100 go out as one byte, matching the ISO-8859-1 reading of the
        // input, so "&eacute;" becomes the byte 0xE9, while "&euro;" (0x20AC) becomes the three
        // UTF-8 bytes E2 82 AC.
        if (code < 0x100) {
            out.write(code);
        } else {
            byte[] utf8 = new String(Character.toChars(code)).getBytes(StandardCharsets.UTF_8);
            out.write(utf8, 0, utf8.length);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash depend only on the sub decoder, since the decoding step itself has
        // no settings.
        return (o instanceof EntityDecoder) && _sub_decoder.equals(((EntityDecoder) o)._sub_decoder);
    }

    @Override
    public int hashCode() {
        return 0x454e5449 ^ _sub_decoder.hashCode();
    }

    @Override
    public String toString() {
        return "html-entities+" + _sub_decoder;
    }

    private final IVariableDecoder _sub_decoder;

    private static final int MAX_REFERENCE_LENGTH = 10;
    private static final Map<String, Integer> ENTITIES = new HashMap<String, Integer>();
    static {
        ENTITIES.put("quot", 34);
        ENTITIES.put("amp", 38);
        ENTITIES.put("apos", 39);
        ENTITIES.put("lt", 60);
        ENTITIES.put("gt", 62);
        // ISO-8859-1 characters, U+00A0 to U+00FF
        String[] latin1 = { "nbsp", "iexcl", "cent", "pound", "curren", "yen", "brvbar", "sect", "uml", "copy", "ordf",
                "laquo", "not", "shy", "reg", "macr", "deg", "plusmn", "sup2", "sup3", "acute", "micro", "para",
                "middot", "cedil", "sup1", "ordm", "raquo", "frac14", "frac12", "frac34", "iquest", "Agrave", "Aacute",
                "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil", "Egrave", "Eacute", "Ecirc", "Euml", "Igrave",
                "Iacute", "Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute", "Ocirc", "Otilde", "Ouml", "times",
                "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN", "szlig", "agrave", "aacute", "acirc",
                "atilde", "auml", "aring", "aelig", "ccedil", "egrave", "eacute", "ecirc", "euml", "igrave", "iacute",
                "icirc", "iuml", "eth", "ntilde", "ograve", "oacute", "ocirc", "otilde", "ouml", "divide", "oslash",
                "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn", "yuml" };
        // Each name's position in the array is added to 0xA0, so "nbsp" is 0xA0, "iexcl" 0xA1 and
        // so on; the array order must follow the code points without gaps.
        for (int i = 0; i < latin1.length; i++)
            ENTITIES.put(latin1[i], 0xA0 + i);
        // Names outside the Latin-1 block are listed one by one; their code points are above 0xFF,
        // so the byte decoder writes them in UTF-8.
        ENTITIES.put("OElig", 0x152);
        ENTITIES.put("oelig", 0x153);
        ENTITIES.put("Scaron", 0x160);
        ENTITIES.put("scaron", 0x161);
        ENTITIES.put("Yuml", 0x178);
        ENTITIES.put("fnof", 0x192);
        ENTITIES.put("circ", 0x2C6);
        ENTITIES.put("tilde", 0x2DC);
        ENTITIES.put("ensp", 0x2002);
        ENTITIES.put("emsp", 0x2003);
        ENTITIES.put("thinsp", 0x2009);
        ENTITIES.put("zwnj", 0x200C);
        ENTITIES.put("zwj", 0x200D);
        ENTITIES.put("ndash", 0x2013);
        ENTITIES.put("mdash", 0x2014);
        ENTITIES.put("lsquo", 0x2018);
        ENTITIES.put("rsquo", 0x2019);
        ENTITIES.put("sbquo", 0x201A);
        ENTITIES.put("ldquo", 0x201C);
        ENTITIES.put("rdquo", 0x201D);
        ENTITIES.put("bdquo", 0x201E);
        ENTITIES.put("dagger", 0x2020);
        ENTITIES.put("Dagger", 0x2021);
        ENTITIES.put("bull", 0x2022);
        ENTITIES.put("hellip", 0x2026);
        ENTITIES.put("permil", 0x2030);
        ENTITIES.put("lsaquo", 0x2039);
        ENTITIES.put("rsaquo", 0x203A);
        ENTITIES.put("euro", 0x20AC);
        ENTITIES.put("trade", 0x2122);
    }

    private static final long serialVersionUID = 1L;
}
