package com.aldelix.net.ssl;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.SystemProperties;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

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

    /** Sub folder of the preferences that holds the client key stores. */
    public static final String FOLDER = "certificates/client";

    private static ClientCertificateManager INSTANCE;
    private List<DataSet> _datasets = Collections.emptyList();
}
