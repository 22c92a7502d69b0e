package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Settings that enable/disable a server checklist item.
 * <p>
 * IF a setting exists, THEN the related check must be applied.
 * 
 * @see ServerAnalysisFacade
 */
public class ServerPerformanceChecklistSettings {
    
    /** 
     * Loads the settings from the user preferences file, or from the global config file if absent.
     * The settings file remains unchanged until saveChanges() is invoked.
     */
    public ServerPerformanceChecklistSettings() {
        // The user preferences file takes precedence over the global config file. A read failure
        // is only logged, leaving the map without the file's entries.
        File settings_file;
        
        // User settings file if present
        settings_file = new File(SystemProperties.getPreferencesFile(FILENAME));
        if (!settings_file.exists())
            settings_file = new File(SystemProperties.getConfigFile(FILENAME));
        
        _props = new PropertyMap();
        try {
            _props.load(settings_file);
        }
        catch (IOException e) {
            Debug.log.out("ServerPerformanceChecklistSettings.ServerPerformanceChecklistSettings() - error reading file " + settings_file.getPath(), e);
        }
    }

    /** Creates a copy of the settings. */
    public ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings other) {
        // Values are copied through getCheckValue, so each value is carried over as a long.
        _props = new PropertyMap();
        for (Enumeration<?> ids = other.enumerateCheckIds(); ids.hasMoreElements();) {
            String id = (String)ids.nextElement();
            setCheckValue(id, other.getCheckValue(id));
        }
    }
 
    /** Returns the current configuration of server checks for the application.  */
    public static ServerPerformanceChecklistSettings getInstance() {
        // Created on first use from disk. Later calls return the same instance until restore() or
        // setSettings() replaces it.
        if (INSTANCE == null) {
            INSTANCE = new ServerPerformanceChecklistSettings();
        }
        return INSTANCE;
    }

    /** Returns true if the check is enabled. */
    public boolean isCheckEnabled(String id) {
        // check for key existence
        if (_props.getString(id) == null)
            return false;
        return true;
    }
	
    /** Returns the check value. */
    public long getCheckValue(String id) throws NoSuchElementException {
        return _props.getLong(id);
    }
	
    /**Sets the check value. */
    public void setCheckValue(String id, long value) {
        _props.setLong(id, value);
    }
    
    /** Clears the value so it does not exist. */
    public void removeCheckValue(String id) {
        _props.clearProperty(id);
    }

    /** Saves the modified property map in memory to the preferences file. */
    public void saveChanges() {
        // Always writes to the preferences file and never to the global config file.
        File settings_file = new File(SystemProperties.getPreferencesFile(FILENAME));
        try {
            _props.save(settings_file, "updated");
        }
        catch (IOException e) {
            Debug.log.out("ServerPerformanceChecklistSettings.saveChanges() - error saving file " + settings_file.getPath(), e);
        }
    }
    
    /** Restores everything to the global settings. */
    public static void restore() {
        // Clearing the map also empties the settings of any caller still holding the old instance.
        // Deleting the file makes the next getInstance() read the global config.
        if (INSTANCE != null)
            INSTANCE._props.clear();
        INSTANCE = null;
        
        // Delete preferences file so that the original file will be used
        File settings_file = new File(SystemProperties.getPreferencesFile(FILENAME));
        if (settings_file.exists())
            settings_file.delete();
    }
   
    /** Sets the settings. */
    public static void setSettings(ServerPerformanceChecklistSettings settings) {
        // Replaces the singleton and persists it at once.
        INSTANCE = settings;
        INSTANCE.saveChanges();
    }

    /** Returns an enumeration of the ids. */
    public Enumeration enumerateCheckIds() {
        return _props.enumerateKeys();    	
    }
    
	private PropertyMap _props = null;
	private static ServerPerformanceChecklistSettings INSTANCE = null;
	private final static String FILENAME = "ServerChecks.properties";
}
