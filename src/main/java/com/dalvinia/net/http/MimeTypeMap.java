/*
 * Holds a fixed two-way table between MIME types and file extensions, plus static helpers that
 * reduce a Content-Type header to its type and sort a type into a request category. The private
 * constructor builds the table once, and INSTANCE shares it. Lookups by type lower-case the input,
 * while lookups by extension pass it through the inherited normalizeFileExtension. Category lookup
 * checks an exact table first, then structured suffixes, then the major type.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.mime.MimeDatabase;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The built-in table of MIME types and file extensions, and the grouping of MIME types into the
 * categories used to name requests.
 */
public final class MimeTypeMap extends MimeDatabase
{
    /**
     * The order of these calls matters. When several types list the same extension, the first one
     * wins for extension lookups, so "js" resolves to text/javascript, "xml" to text/xml, "xhtml"
     * to text/html and "ico" to image/x-icon. This constructor runs while INSTANCE is being
     * initialized, before the static CATEGORIES block, so it must not touch CATEGORIES.
     */
    private MimeTypeMap()
    {
        add("text/html", "html", "htm", "shtml", "xhtml");
        add("text/plain", "txt", "text", "log");
        add("text/css", "css");
        add("text/csv", "csv");
        add("text/xml", "xml");
        add("text/javascript", "js", "mjs");
        add("application/javascript", "js");
        add("application/x-javascript", "js");
        add("application/json", "json");
        add("application/xml", "xml", "xsl");
        add("application/xhtml+xml", "xhtml");
        add("application/pdf", "pdf");
        add("application/zip", "zip");
        add("application/gzip", "gz");
        add("application/x-tar", "tar");
        add("application/octet-stream", "bin", "exe", "dll");
        add("application/x-shockwave-flash", "swf");
        add("application/java-archive", "jar");
        add("application/msword", "doc");
        add("application/vnd.ms-excel", "xls");
        add("application/vnd.ms-powerpoint", "ppt");
        add("application/x-x509-ca-cert", "cer", "crt", "der");
        add("application/x-pem-file", "pem");
        add("application/wasm", "wasm");
        add("image/gif", "gif");
        add("image/jpeg", "jpg", "jpeg", "jpe");
        add("image/png", "png");
        add("image/bmp", "bmp");
        add("image/x-icon", "ico");
        add("image/vnd.microsoft.icon", "ico");
        add("image/svg+xml", "svg", "svgz");
        add("image/webp", "webp");
        add("image/tiff", "tif", "tiff");
        add("font/woff", "woff");
        add("font/woff2", "woff2");
        add("font/ttf", "ttf");
        add("font/otf", "otf");
        add("application/font-woff", "woff");
        add("application/vnd.ms-fontobject", "eot");
        add("audio/mpeg", "mp3");
        add("audio/wav", "wav");
        add("audio/ogg", "ogg");
        add("video/mp4", "mp4");
        add("video/mpeg", "mpeg", "mpg");
        add("video/webm", "webm");
        add("video/quicktime", "mov");
    }

    private void add(String mime, String... extensions)
    {
        // A type that is already registered keeps its first extension list. The new extensions
        // still enter the extension map, but only where no earlier type has claimed them.
        String[] existing = _extensions.get(mime);
        if (existing == null)
            _extensions.put(mime, extensions);
        for (String ext : extensions)
        {
            if (!_types.containsKey(ext))
                _types.put(ext, mime);
        }
    }

    @Override
    public boolean collectExtensions(Collection<? super String> extensions, String mime)
    {
        if (mime == null)
            return false;
        // The type is lower-cased but keeps any parameters, so "TEXT/HTML" yields html, htm, shtml
        // and xhtml, while "text/html; charset=UTF-8" finds nothing and returns false.
        String[] exts = _extensions.get(mime.toLowerCase(Locale.ENGLISH));
        if (exts == null)
            return false;
        // True when at least one extension changed the collection, so a set that already holds
        // them all gives false.
        boolean added = false;
        for (String ext : exts)
            added |= extensions.add(ext);
        return added;
    }

    @Override
    public String getMimeTypeForExtension(String extension)
    {
        if (extension == null)
            return null;
        return _types.get(normalizeFileExtension(extension));
    }

    /**
     * Returns the MIME type of a Content-Type header value without its parameters, in lower case;
     * "text/html; charset=UTF-8" gives "text/html". Returns null for null or an empty value.
     */
    public static String getMimeTypeFromContentTypeHeader(String content_type)
    {
        if (content_type == null)
            return null;
        int semi = content_type.indexOf(';');
        String mime = (semi >= 0) ? content_type.substring(0, semi) : content_type;
        mime = mime.trim().toLowerCase(Locale.ENGLISH);
        // A value such as "; charset=UTF-8" trims to an empty type and so gives null.
        return mime.length() == 0 ? null : mime;
    }

    /**
     * Returns the category of a MIME type ("html", "image", "script", "stylesheet", ...), or null
     * for an unknown or missing type.
     */
    public static String getMimeCategory(String mime)
    {
        if (mime == null)
            return null;
        // Parameters are not removed here, so "text/html; charset=utf-8" misses the table and ends
        // as "text" through the major type.
        mime = mime.toLowerCase(Locale.ENGLISH);
        String category = CATEGORIES.get(mime);
        if (category != null)
            return category;
        int slash = mime.indexOf('/');
        // With no slash, or a slash in first place, there is no major type, so the result is null.
        if (slash <= 0)
            return null;
        String major = mime.substring(0, slash);
        String minor = mime.substring(slash + 1);
        // Suffix rules come before the major type, so "image/svg+xml" is "xml" rather than
        // "image", and "text/javascript" is "script" rather than "text".
        if (minor.endsWith("+xml"))
            return "xml";
        if (minor.endsWith("+json"))
            return "json";
        if (minor.contains("javascript") || minor.contains("ecmascript"))
            return "script";
        switch (major)
        {
            case "image":
                return "image";
            case "audio":
                return "audio";
            case "video":
                return "video";
            case "font":
                return "font";
            case "text":
                return "text";
            default:
                return null;
        }
    }

    /** The built-in database. */
    public static final MimeTypeMap INSTANCE = new MimeTypeMap();

    /**
     * MIME type to its extension list, in registration order.
     */
    private final Map<String, String[]> _extensions = new LinkedHashMap<String, String[]>();
    /**
     * Extension to the first MIME type registered with it.
     */
    private final Map<String, String> _types = new HashMap<String, String>();

    /**
     * Exact lower-case types whose category the later rules would miss or get differently, such as
     * text/html as "html" instead of "text".
     */
    private static final Map<String, String> CATEGORIES = new HashMap<String, String>();
    static
    {
        CATEGORIES.put("text/html", "html");
        CATEGORIES.put("application/xhtml+xml", "html");
        CATEGORIES.put("text/css", "stylesheet");
        CATEGORIES.put("text/xml", "xml");
        CATEGORIES.put("application/xml", "xml");
        CATEGORIES.put("application/json", "json");
        CATEGORIES.put("application/pdf", "pdf");
        CATEGORIES.put("application/x-shockwave-flash", "flash");
        CATEGORIES.put("application/octet-stream", "binary");
        CATEGORIES.put("application/font-woff", "font");
        CATEGORIES.put("application/vnd.ms-fontobject", "font");
        CATEGORIES.put("application/x-font-ttf", "font");
    }
}
