package com.aldelix.net.ssl;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * A store of trusted certificates of the operating system or of a browser, into which the
 * recorder's certificate authority can be installed.
 */
public interface SystemCertificateStore {
    /**
     * @return true if the store holds the certificate
     */
    boolean containsCertificate(X509Certificate cert) throws IOException;

    /**
     * Adds the certificate to the store.
     */
    void addCertificate(X509Certificate cert) throws IOException, CertificateEncodingException;
}
