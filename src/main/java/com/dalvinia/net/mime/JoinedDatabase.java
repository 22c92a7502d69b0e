package com.dalvinia.net.mime;

import java.io.IOException;
import java.util.Collection;

/**
 * Two databases used as one: the first one is asked first, the second fills in what the first
 * does not know.
 */
public class JoinedDatabase extends MimeDatabase {
    public JoinedDatabase(MimeDatabase first, MimeDatabase second) {
        _first = first;
        _second = second;
    }

    /**
     * Collects the extensions of both databases.
     *
     * @return true if either added an extension
     */
    public boolean collectExtensions(Collection<? super String> extensions, String mime) {
        boolean added = _first.collectExtensions(extensions, mime);
        added |= _second.collectExtensions(extensions, mime);
        return added;
    }

    public String getMimeTypeForExtension(String extension) {
        String mime = _first.getMimeTypeForExtension(extension);
        if (mime == null)
            mime = _second.getMimeTypeForExtension(extension);
        return mime;
    }

    /**
     * Closes both databases.
     */
    public void close() throws IOException {
        try {
            _first.close();
        } finally {
            _second.close();
        }
    }

    private final MimeDatabase _first;
    private final MimeDatabase _second;
}
