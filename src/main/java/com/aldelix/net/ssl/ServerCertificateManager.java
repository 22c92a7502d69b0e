package com.aldelix.net.ssl;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The server credentials (private key and certificate chain) that this application presents when
 * it plays the server side of an HTTPS connection for a host, as the recording proxy does. Each
 * host gets a key store signed by the recorder's authority ({@link CredentialsGenerator}); key
 * stores are kept in memory and in the folder {@value #FOLDER} of the preferences.
 */
public final class ServerCertificateManager {
    private ServerCertificateManager() {
    }

    public static synchronized ServerCertificateManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new ServerCertificateManager();
        return INSTANCE;
    }

    /**
     * @return the password of the key stores of this manager
     */
    public char[] getPassword() {
        return PASSWORD.clone();
    }

    /**
     * @return true if a key store for the host has been saved
     */
    public boolean containsFile(String host) {
        return getFile(host).exists();
    }

    /**
     * Gets the key store for a host: from memory, from its file, or newly created (and saved).
     *
     * @param host host name or literal address
     * @param password password of the key store
     * @return a key store with one key entry for the host
     */
    public synchronized KeyStore get(String host, char[] password) throws IOException, GeneralSecurityException {
        String key = normalize(host);
        KeyStore store = _stores.get(key);
        if (store != null)
            return store;
        File file = getFile(host);
        if (file.exists()) {
            try {
                store = load(file, password);
            } catch (Exception e) {
                Debug.log.out("ServerCertificateManager - unusable key store " + file + ", creating a new one", e);
                store = null;
            }
        }
        if (store == null) {
            store = create(host, password);
            save(store, file, password);
        }
        _stores.put(key, store);
        return store;
    }

    /**
     * Forgets the credentials kept in memory (the files stay).
     */
    public synchronized void clear() {
        _stores.clear();
    }

    private static KeyStore load(File file, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        // a certificate that expired, or that an authority created since did not sign, is renewed
        X509Certificate root = CredentialsGenerator.getRootCertificate();
        Enumeration<String> aliases = store.aliases();
        while (aliases.hasMoreElements()) {
            java.security.cert.Certificate[] chain = store.getCertificateChain(aliases.nextElement());
            if (chain == null || chain.length < 2)
                return null;
            ((X509Certificate) chain[0]).checkValidity();
            if (!chain[chain.length - 1].equals(root))
                return null;
        }
        return store;
    }

    private static KeyStore create(String host, char[] password) throws IOException, GeneralSecurityException {
        KeyStore.PrivateKeyEntry entry = CredentialsGenerator.generateServerCredentials(host);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setEntry(normalize(host), entry, new KeyStore.PasswordProtection(password));
        return store;
    }

    private static void save(KeyStore store, File file, char[] password) {
        try {
            File folder = file.getParentFile();
            if (!folder.exists())
                folder.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                store.store(out, password);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Debug.log.out("ServerCertificateManager - unable to save " + file, e);
        }
    }

    private static File getFile(String host) {
        return new File(new File(CredentialsGenerator.getFolder(), FOLDER),
                normalize(host).replace(':', '_').replace('%', '_') + ".p12");
    }

    private static String normalize(String host) {
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("[") && h.endsWith("]"))
            h = h.substring(1, h.length() - 1);
        return h;
    }

    /** Sub folder of the preferences that holds the key stores. */
    public static final String FOLDER = "certificates/server";
    private static final char[] PASSWORD = "recorder".toCharArray();

    private static ServerCertificateManager INSTANCE;
    private final Map<String, KeyStore> _stores = new HashMap<String, KeyStore>();
}
