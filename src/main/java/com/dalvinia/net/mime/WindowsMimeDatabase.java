/*
 * Reads MIME data from the Windows registry under HKEY_CLASSES_ROOT. The constructor opens the
 * content-type key once and holds it until close. collectExtensions opens a subkey per MIME type
 * below that key, while getMimeTypeForExtension opens the extension key straight under the root.
 * Each per-query key is closed in a finally block, a NoSuchElementException yields false or null,
 * and other I/O errors are logged and treated the same way.
 */
package com.dalvinia.net.mime;

import com.aldelix.util.Debug;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Accesses the Windows database of known MIME types.
 */
class WindowsMimeDatabase extends MimeDatabase implements Closeable {

    /**
     * Lets the exception escape when the key cannot be opened; getSystemDatabase relies on this to
     * fall back to null.
     */
    WindowsMimeDatabase() throws IOException, NoSuchElementException {
        _system_mime_database = RegistryRoot.HKEY_CLASSES_ROOT.openSubKey(WINDOWS_MIME_DATABASE, 131072);
    }

    public boolean collectExtensions(Collection<? super String> extensions,
                                     String mime) {
        try {
            // The MIME string is used verbatim as the subkey name, for example "text/html", and
            // its "Extension" value is normalized before adding, so ".htm" is added as "htm".
            RegistryKey content_type = _system_mime_database.openSubKey(mime, 1);
            String extension;
            try {
                extension = content_type.getStringValue("Extension");
            } finally {
                content_type.close();
            }
            // Passes on the collection's own add result, so this is also false when a set already
            // holds that extension.
            return extensions.add(normalizeFileExtension(extension));
        } catch (NoSuchElementException ignore) {
            return false;
        } catch (IOException ex) {
            Debug.log.out("WindowsMimeDatabase - Unable to query Windows MIME database for Content Type " + mime, ex);
        }
        return false;
    }

    public String getMimeTypeForExtension(String extension) {
        try {
            // withPrefix makes the key name look like ".png", the form extension keys take
            // directly under HKEY_CLASSES_ROOT.
            RegistryKey key = RegistryRoot.HKEY_CLASSES_ROOT.openSubKey(withPrefix(extension), 1);
            try {
                return key.getStringValue("Content Type");
            } finally {
                key.close();
            }
        } catch (NoSuchElementException ignore) {
        } catch (IOException ex) {
            Debug.log.out("WindowsMimeDatabase - unable to query mime type for extension " + extension, ex);
        }
        return null;
    }

    /**
     * Closes only the shared content-type key, which collectExtensions needs;
     * getMimeTypeForExtension opens its own keys and does not use it.
     */
    public void close() throws IOException {
        _system_mime_database.close();
    }

    /**
     * Location of the Windows MIME database in the registry: HKEY_CLASSES_ROOT\MIME\DataBase\Content Type
     */
    private static final String WINDOWS_MIME_DATABASE = "MIME\\DataBase\\Content Type";

    private final RegistryKey _system_mime_database;
}
