package com.dalvinia.privilege;

import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * The data submitted to the licence server to activate a licence on this workstation: the licence
 * file's content, the user identifier of this workstation, the user name and the host name.
 */
public class ActivationBundle implements Serializable {

    /**
     * Reads the licence file at once.
     *
     * @throws IOException when the licence file cannot be read
     */
    public ActivationBundle(File license, String user_identifier, String user_name, String host_name) throws IOException {
        _license_name = license.getName();
        _license = FileUtilities.loadFile(license);
        _user_identifier = user_identifier;
        _user_name = user_name;
        _host_name = host_name;
    }

    public String getLicenseName() {
        return _license_name;
    }

    public byte[] getLicense() {
        return _license.clone();
    }

    public String getUserIdentifier() {
        return _user_identifier;
    }

    public String getHostName() {
        return _host_name;
    }

    private final String _license_name;
    private final byte[] _license;
    private final String _user_identifier;
    private final String _user_name;
    private final String _host_name;

    private static final long serialVersionUID = 1L;
}
