package com.aldelix.net.ssl;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.SystemProperties;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * The client certificates that virtual users present to servers that ask for one. They are key
 * stores (PKCS#12 or JKS files) in the folder {@value #FOLDER} of the preferences; the load test
 * copies them to every engine. A dataset can name, per user, the key store and its password.
 */
public final class ClientCertificateManager {
    private ClientCertificateManager() {
    }

    public static synchronized ClientCertificateManager getInstance() {
        if (INSTANCE == null)
            INSTANCE = new ClientCertificateManager();
        return INSTANCE;
    }

    /**
     * @return the folder of the client key stores
     */
    public File getFolder() {
        String location = SystemProperties.getPreferencesFileLocation();
        if (location == null)
            location = SystemProperties.DEFAULT_PREFERENCES_LOCATION;
        return new File(location, FOLDER);
    }

    /**
     * @return the key store files, sorted by name (empty if there are none)
     */
    public File[] getKeyStoreFiles() {
        File[] files = getFolder().listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (!file.isFile())
                    return false;
                String name = file.getName().toLowerCase(Locale.ROOT);
                return name.endsWith(".p12") || name.endsWith(".pfx") || name.endsWith(".jks");
            }
        });
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    /**
     * Sets the datasets that client certificate columns may come from.
     */
    public synchronized void setDatasets(Collection<? extends DataSet> datasets) {
        _datasets = datasets == null ? Collections.<DataSet>emptyList() : new ArrayList<DataSet>(datasets);
    }

    public synchronized List<DataSet> getDatasets() {
        return Collections.unmodifiableList(_datasets);
    }

    /**
     * Loads a key store of the folder.
     *
     * @param file_name name of the key store file
     * @param password its password
     */
    public KeyStore loadKeyStore(String file_name, char[] password) throws IOException, GeneralSecurityException {
        File file = new File(file_name);
        if (!file.isAbsolute())
            file = new File(getFolder(), file_name);
        String type = file.getName().toLowerCase(Locale.ROOT).endsWith(".jks") ? "JKS" : "PKCS12";
        KeyStore store = KeyStore.getInstance(type);
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        return store;
    }

    /**
     * @return the key managers that present the certificate of a key store of the folder
     */
    public KeyManager[] getKeyManagers(String file_name, char[] password) throws IOException, GeneralSecurityException {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(loadKeyStore(file_name, password), password);
        return factory.getKeyManagers();
    }

    /**
     * @return the key managers of the default client certificate of the settings, or null when no
     *         default is set
     */
    public KeyManager[] getDefaultKeyManagers() throws IOException, GeneralSecurityException {
        SystemProperties props = SystemProperties.getInstance();
        String name = props.getDefaultClientCertificate();
        if (name == null || name.length() == 0)
            return null;
        String password = props.getDefaultClientCertificatePassword();
        return getKeyManagers(name, password == null ? new char[0] : password.toCharArray());
    }

    /** Sub folder of the preferences that holds the client key stores. */
    public static final String FOLDER = "certificates/client";

    private static ClientCertificateManager INSTANCE;
    private List<DataSet> _datasets = Collections.emptyList();
}
