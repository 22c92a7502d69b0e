package com.aldelix.net.ssl;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * The certificate authority of the recorder. The recording proxy answers HTTPS requests with
 * server certificates that this authority signs; a browser that trusts the authority (its
 * certificate is offered for download as {@link #getRootcaCerFile()} and
 * {@link #getRootcaPemFile()}) then accepts them.
 * <p>
 * The authority is created once per machine and kept in the preferences folder, with its private
 * key, in a PKCS#12 key store.
 */
public final class CredentialsGenerator {
    private CredentialsGenerator() {
    }

    /**
     * @return the certificate of the authority in DER form, created if needed
     */
    public static synchronized File getRootcaCerFile() {
        ensureAuthority();
        return getFile(SystemProperties.DEFAULT_ROOTCA_CER_NAME);
    }

    /**
     * @return the certificate of the authority in PEM form, created if needed
     */
    public static synchronized File getRootcaPemFile() {
        ensureAuthority();
        return getFile(SystemProperties.DEFAULT_ROOTCA_PEM_NAME);
    }

    /**
     * @return the certificate of the authority
     * @throws IOException if the authority can neither be loaded nor created
     */
    public static synchronized X509Certificate getRootCertificate() throws IOException {
        if (!ensureAuthority())
            throw new IOException("the recorder's certificate authority is not available");
        return _root_certificate;
    }

    /**
     * Creates the credentials of a server: a new certificate for the host name, signed by the
     * authority, for a key pair shared by all server certificates of this run.
     *
     * @param host host name or literal address
     * @return the private key and the chain (server certificate, authority certificate)
     */
    public static synchronized KeyStore.PrivateKeyEntry generateServerCredentials(String host)
            throws IOException, GeneralSecurityException {
        if (!ensureAuthority())
            throw new IOException("the recorder's certificate authority is not available");
        if (_server_keys == null)
            _server_keys = generateKeyPair();
        X509Certificate certificate = CertificateBuilder.createServerCertificate(host, _root_certificate,
                _root_key, _server_keys.getPublic(), SERVER_VALIDITY_DAYS);
        return new KeyStore.PrivateKeyEntry(_server_keys.getPrivate(),
                new Certificate[] { certificate, _root_certificate });
    }

    /**
     * @return the folder where the authority is kept
     */
    public static File getFolder() {
        String location = SystemProperties.getPreferencesFileLocation();
        if (location == null)
            location = SystemProperties.DEFAULT_PREFERENCES_LOCATION;
        return new File(location);
    }

    /**
     * Loads the authority, or creates and saves it the first time.
     *
     * @return false if that failed (logged)
     */
    private static boolean ensureAuthority() {
        if (_root_certificate != null && getFile(SystemProperties.DEFAULT_ROOTCA_CER_NAME).exists()
                && getFile(SystemProperties.DEFAULT_ROOTCA_PEM_NAME).exists())
            return true;
        try {
            File store_file = getFile(KEYSTORE_NAME);
            if (_root_certificate == null && store_file.exists())
                loadAuthority(store_file);
            if (_root_certificate == null)
                createAuthority(store_file);
            exportCertificate();
            return true;
        } catch (Exception e) {
            Debug.log.out("CredentialsGenerator - unable to set up the certificate authority", e);
            return _root_certificate != null;
        }
    }

    private static void loadAuthority(File store_file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store_file);
        try {
            store.load(in, STORE_PASSWORD);
        } finally {
            in.close();
        }
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) store.getEntry(ALIAS,
                new KeyStore.PasswordProtection(STORE_PASSWORD));
        if (entry == null)
            throw new GeneralSecurityException("no authority in " + store_file);
        X509Certificate certificate = (X509Certificate) entry.getCertificate();
        try {
            certificate.checkValidity();
        } catch (GeneralSecurityException expired) {
            Debug.log.out("CredentialsGenerator - the certificate authority has expired, creating a new one");
            return;
        }
        _root_key = entry.getPrivateKey();
        _root_certificate = certificate;
    }

    private static void createAuthority(File store_file) throws IOException, GeneralSecurityException {
        KeyPair keys = generateKeyPair();
        X509Certificate certificate = CertificateBuilder.createAuthority(ROOT_NAME, ROOT_ORGANIZATION,
                keys.getPublic(), keys.getPrivate(), ROOT_VALIDITY_DAYS);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setEntry(ALIAS, new KeyStore.PrivateKeyEntry(keys.getPrivate(), new Certificate[] { certificate }),
                new KeyStore.PasswordProtection(STORE_PASSWORD));
        File folder = store_file.getParentFile();
        if (folder != null && !folder.exists())
            folder.mkdirs();
        OutputStream out = new FileOutputStream(store_file);
        try {
            store.store(out, STORE_PASSWORD);
        } finally {
            out.close();
        }
        _root_key = keys.getPrivate();
        _root_certificate = certificate;
        Debug.log.out("CredentialsGenerator - created a new certificate authority in " + store_file);
    }

    private static void exportCertificate() throws IOException, GeneralSecurityException {
        byte[] der = _root_certificate.getEncoded();
        OutputStream cer = new FileOutputStream(getFile(SystemProperties.DEFAULT_ROOTCA_CER_NAME));
        try {
            cer.write(der);
        } finally {
            cer.close();
        }
        Writer pem = new OutputStreamWriter(new FileOutputStream(getFile(SystemProperties.DEFAULT_ROOTCA_PEM_NAME)),
                StandardCharsets.US_ASCII);
        try {
            pem.write("-----BEGIN CERTIFICATE-----\n");
            pem.write(Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der));
            pem.write("\n-----END CERTIFICATE-----\n");
        } finally {
            pem.close();
        }
    }

    private static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE);
        return generator.generateKeyPair();
    }

    private static File getFile(String name) {
        return new File(getFolder(), name);
    }

    /** File of the key store holding the authority and its key. */
    public static final String KEYSTORE_NAME = "RootCA.p12";
    private static final String ALIAS = "rootca";
    /** Password of the local key store (it protects nothing secret beyond this machine's files). */
    private static final char[] STORE_PASSWORD = "recorder".toCharArray();
    private static final String ROOT_NAME = "Recording Proxy Root CA";
    private static final String ROOT_ORGANIZATION = "Local Recording Proxy";
    private static final int ROOT_VALIDITY_DAYS = 10 * 365;
    private static final int SERVER_VALIDITY_DAYS = 365;
    private static final int KEY_SIZE = 2048;

    private static X509Certificate _root_certificate;
    private static PrivateKey _root_key;
    private static KeyPair _server_keys;
}
