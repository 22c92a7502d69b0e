/*
 * Defines a MIME lookup abstraction that maps MIME types to file extensions and back, with static
 * helpers for the dot and case of extensions and factories that choose which database to use.
 * getExtensiveDatabase joins the built-in MimeTypeMap with the platform database when
 * getSystemDatabase returns one, and otherwise returns the built-in map alone. One static flag is
 * shared by all calls so that only the first failure to open the platform database is logged.
 */
package com.dalvinia.net.mime;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.MimeTypeMap;

import java.io.IOException;
import java.util.Collection;
import java.util.NoSuchElementException;

public abstract class MimeDatabase {
    public abstract boolean collectExtensions(Collection<? super String> extensions, String mime);

    public void close() throws IOException {
    }

    public abstract String getMimeTypeForExtension(String extension);

    /**
     * Strips one leading dot and lowercases, so ".HTML" becomes "html"; a string with two leading
     * dots keeps one of them.
     */
    public static String normalizeFileExtension(String extension) {
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        return extension.toLowerCase();
    }

    /**
     * Does the reverse of the dot stripping above but leaves case alone: "png" becomes ".png" and
     * ".png" is returned as is.
     */
    public static String withPrefix(String extension) {
        if (!extension.startsWith(".")) {
            extension = '.' + extension;
        }
        return extension;
    }

    public static MimeDatabase getExtensiveDatabase() {
        MimeDatabase system = getSystemDatabase();
        if (system != null) {
            return new JoinedDatabase(MimeTypeMap.INSTANCE, system);
        }
        return MimeTypeMap.INSTANCE;
    }

    /**
     * Returns null instead of throwing on non-Windows hosts or when the registry key cannot be
     * opened, so callers must check for null as getExtensiveDatabase does.
     */
    public static MimeDatabase getSystemDatabase() {
        if (SystemFactory.getInstance().getSystem().isWindows()) {
            try {
                return new WindowsMimeDatabase();
            } catch (NoSuchElementException nsee) {
                if (_emit_error_messages) {
                    Debug.log.out("MimeDatabases.getSystemDatabase - could not locate Windows MIME database", nsee);
                    _emit_error_messages = false;
                }
                return null;
            } catch (IOException ex) {
                if (_emit_error_messages) {
                    Debug.log.out("MimeDatabases.getSystemDatabase - unable to open Windows MIME database", ex);
                    _emit_error_messages = false;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Cleared after the first logged failure of either kind, so later failures return null
     * silently for the rest of the process.
     */
    private static boolean _emit_error_messages = true;
}
