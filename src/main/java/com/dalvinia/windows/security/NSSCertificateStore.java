package com.dalvinia.windows.security;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.win32.WindowsServices;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * The certificate database (NSS) of a Mozilla profile, accessed through the Win32API native
 * library, which opens the profile's database with the browser's NSS libraries.
 */
public class NSSCertificateStore implements SystemCertificateStore {

    static {
        // ensure the Win32API library is loaded
        WindowsServices.winInit();
    }

    /**
     * @param profile the profile folder holding the certificate database
     */
    public NSSCertificateStore(File profile) {
        if (profile == null) {
            throw new NullPointerException();
        }
        _profile = profile;
    }

    public boolean containsCertificate(X509Certificate cert) throws IOException {
        try {
            return containsCertificate(_profile.getAbsolutePath(), cert.getEncoded());
        } catch (CertificateEncodingException cee) {
            throw new IOException(cee);
        }
    }

    /**
     * Adds the certificate as a trusted root, named after its subject.
     */
    public void addCertificate(X509Certificate cert) throws IOException, CertificateEncodingException {
        addCertificate(_profile.getAbsolutePath(), cert.getEncoded(), cert.getSubjectX500Principal().getName());
    }

    private static native boolean containsCertificate(String profile, byte[] der) throws IOException;

    private static native void addCertificate(String profile, byte[] der, String nickname) throws IOException;

    private final File _profile;
}
