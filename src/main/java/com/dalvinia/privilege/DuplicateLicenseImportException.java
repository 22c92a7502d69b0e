package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;

/**
 * An imported licence has the serial of an installed one. It carries both sets and, once the
 * importer has added it, the raw content of the new licence, so that a caller can offer to replace
 * the installed licence without reading the file again.
 */
public class DuplicateLicenseImportException extends LicenseException {

    public DuplicateLicenseImportException(String message, PrivilegeSet existing, PrivilegeSet replacement) {
        super(message);
        _existing = existing;
        _replacement = replacement;
    }

    public void setReplacementLicenseContent(ByteArrayBuffer content) {
        _replacement_content = content;
    }

    private final transient PrivilegeSet _existing;
    private final transient PrivilegeSet _replacement;
    private ByteArrayBuffer _replacement_content;

    private static final long serialVersionUID = 1L;
}
