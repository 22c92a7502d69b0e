package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A copy on disk of the proxy settings that were in place before the recorder changed them, so
 * they can be restored even after the application ended without restoring them.
 */
public class SavedBrowserConfig {
    public SavedBrowserConfig() {
        this(new File(SystemProperties.getPreferencesFileLocation(), FILE_NAME));
    }

    public SavedBrowserConfig(File file) {
        _file = file;
    }

    /**
     * Sets the settings to save and the name of the browser (or system) they belong to.
     */
    public void setBrowser(String name, BrowserProxySettings settings) {
        _name = name;
        _settings = settings;
    }

    public BrowserProxySettings getSettings() {
        return _settings;
    }

    /**
     * Writes the settings to the file.
     */
    public void save() throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_file));
        try {
            out.writeObject(_name);
            out.writeObject(_settings);
        } finally {
            out.close();
        }
    }

    /**
     * Empties the file, so nothing is left to restore.
     */
    public void saveEmpty() throws IOException {
        new FileOutputStream(_file).close();
        _name = null;
        _settings = null;
    }

    /**
     * Reads the settings from the file.
     *
     * @return false if there is nothing saved
     */
    public boolean open() throws IOException {
        if (!_file.exists() || _file.length() == 0)
            return false;
        FileInputStream fileIn = new FileInputStream(_file);
        try {
            ObjectInputStream in = new ObjectInputStream(fileIn);
            _name = (String) in.readObject();
            _settings = (BrowserProxySettings) in.readObject();
        } catch (ClassNotFoundException cnfe) {
            throw new IOException("unreadable saved proxy settings in " + _file, cnfe);
        } finally {
            fileIn.close();
        }
        return _settings != null;
    }

    public File getFile() {
        return _file;
    }

    public static final String FILE_NAME = "savedproxy.cfg";

    private final File _file;
    private String _name;
    private BrowserProxySettings _settings;
}
