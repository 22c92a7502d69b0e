package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * BrowserConfigurationManager persists the configured set of Browsers.  It also
 * provides an interface for accessing and modifying the set.
 *
 */
public class BrowserConfigurationManager
{
    /**
     * _listener is obtained from _listener_manager, so each call on it reaches the targets added
     * and removed through the listener methods at the bottom of this class.
     */
    private MethodDispatcher _listener_manager = new MethodDispatcher(BrowserConfigurationChangeListener.class);
    protected BrowserConfigurationChangeListener _listener = (BrowserConfigurationChangeListener) MethodDispatcher.getImplementation(_listener_manager);

    private static final String BROWSER_LIST = "browsers.cfg";
    private static BrowserConfigurationManager _instance;
    /**
     * List order matters: when no browser is flagged, getWebDriverDefaultBrowser and
     * ensureDefaultBrowserAvailable fall back to the first entry.
     */
    private final List<Browser>  _browsers = Collections.synchronizedList(new ArrayList<Browser>());

    /**
     * retrieve the singleton instance
     *
     * @return Returns the singleton instance of the BrowserConfigurationManager object.
     */
    public static synchronized BrowserConfigurationManager getInstance()
    {
        // Creation runs under the class lock. The first call reads browsers.cfg (or auto-detects)
        // and writes the file back, so getInstance can do disk I/O.
        if (_instance == null)
            _instance = new BrowserConfigurationManager();

        return _instance;
    }

    
    private BrowserConfigurationManager()
    {
        loadBrowsers();
    }
 
    /**
     * if no current default browser, set one based on the system default
     * browser or system properties default browser or just the first found in
     * our list.
     *
     * @return whether a WebDriver default browser exists after this call returns
     */
    private boolean ensureDefaultBrowserAvailable()
    {
        // Three separate flags are kept here: the user default, the system default and the
        // WebDriver default. The user default is chosen from the system default first, then the
        // browser named in SystemProperties, then the first list entry.
        if (getDefaultBrowser() == null)
        {
            // Prefer the system default browser if there is one.
            Browser b = getSystemDefaultBrowser();
            // Returning here skips the system-default and WebDriver-default steps below.
            // getWebDriverDefaultBrowser still assigns a WebDriver default on its first call.
            if(b != null)
            {
            	b.setIsDefault(true);
            	return true;
            }

            // Otherwise try the browser from system properties, then fall back to the browser list.
            b = getBrowser(SystemProperties.getInstance().getBrowser());
            if(b != null)
            {
            	b.setIsDefault(true);
            }
            else
            {
                // Try to set the default browser
                if(_browsers.isEmpty())
                	return false;
                
                // If we have one or more then presume the first one is the default.
                Browser browser = _browsers.get(0);
                browser.setIsDefault(true);
            }
        }

        // Next check that we have a system default browser.
        if(getSystemDefaultBrowser() == null && _browsers.isEmpty() == false)
        {
            // Scan all of our browsers for which one should be the system default.
            // Currently we favor Chrome to be the default, and only use another browser
            // if we do not have Chrome available.
            Browser systemDefault = null;
            for(Browser browser : _browsers)
            {
                if(browser instanceof Chrome)
                {
                    systemDefault = browser;
                    break;
                }
            }
            
            if(systemDefault == null)
                systemDefault = _browsers.get(0);
            
            systemDefault.setSystemDefault(true);
            
            Debug.log.out("BrowserConfigurationManager: No system default browser detected, setting " + systemDefault.getName() + " as system default");
        }

        // Lastly make sure we have a WebDriver default browser. 
        // At this point if we do NOT have one set then we will return failure.            
        if(getWebDriverDefaultBrowser() == null)
            return false;            
        
        return true;
    }


    /**
     * Reload the browser list and select the default browser.
     */
    private void loadBrowsers()
    {
		File inFile = new File(SystemProperties.getPreferencesFileLocation(), BROWSER_LIST);
        boolean success = false;
        if ( inFile.exists() ) {
            try {
				List<Browser> saved = (List<Browser>)SerializationUtils.deserialize(inFile, Browser.class.getClassLoader());
                for(Browser browser : saved) {
                    try {
                        // A browser whose upgrade scan throws loses its default flag.
                        // ensureDefaultBrowserAvailable then picks another one, but the entry
                        // stays in the list.
                        browser.scanForUpgrade();
                    } catch(Exception ex) {
                       Debug.log.out("BrowserConfigurationManager.loadBrowsers - error scanning browser for upgrade:", ex);
                       browser.setIsDefault(false);
                    }
                }
				Browser.mergeBrowsers(_browsers, saved, false);
				success = true;
            } catch (RuntimeException re) {
                Debug.log.out("BrowserConfigurationManager: configuration error reading saved browser list", re);
            } catch (ClassNotFoundException ex) {
				Debug.log.out("Error reading saved browser list", ex);
			} catch (IOException e) {
				Debug.log.out("Error reading saved browser list", e);
			}
        }
		
		// success stays false when the file is missing or unreadable, and the list is then built
		// from detected installations instead.
		if ( !success ) {
			autoDetect();
		} else {
			ensureDefaultBrowserAvailable();
		}
		
		// ensure saved files are consistent
		saveBrowsers();
    }

	
    /**
     * Set which of our list of browsers is the default.
     * @param b
     *
     * @pre One of out collation of Browsers is the parameter.
     */
    public void setDefaultBrowser(Browser b)
    {
        // If b is not in the list, every browser ends up not being the default.
        for (Browser browser : _browsers)
        {
            browser.setIsDefault(browser == b);
        }

        saveBrowsers();
        _listener.browserConfigurationChanged();
    }

    /**
     * Retrieve the user-specified default browser.  May be null.
     * @return The default browser from our list of browsers.
     */
    public Browser getDefaultBrowser()
    {
        for (Browser browser : _browsers)
        {
            if (browser.getIsDefault())
                return browser;
        }

        return null;
    }

    /**
     * Retrieve the user-specified default browser for Web Performance's WebDriver implementation. May be null.
     * @return The default browser from our list of browsers.
     */
    public Browser getWebDriverDefaultBrowser()
    {
        // The fallbacks below change flags in memory but do not call saveBrowsers.
        for (Browser browser : _browsers)
        {
            if (browser.getIsWebDriverDefault())
                return browser;
        }

        //prefer Chrome to other
        for (Browser browser : _browsers)
        {
        	if (browser instanceof Chrome) {
        		browser.setIsWebDriverDefault(true);
        		return browser;
        	}
        }

        if (_browsers.size() > 0) {
        	_browsers.get(0).setIsWebDriverDefault(true);
        	return _browsers.get(0);
        }

        return null;
    }

    public void setWebDriverDefaultBrowser(Browser b)
    {
        for (Browser browser : _browsers)
        {
            browser.setIsWebDriverDefault(browser == b);
        }

        saveBrowsers();
    }

    /**
     * Retrieve the system default browser, may be null.
     * @return The system's default browser.
     */
    public Browser getSystemDefaultBrowser()
    {
         for (Browser browser : _browsers)
        {
            if (browser.isSystemDefault())
                return browser;
        }

        return null;
    }


    /**
     * Get list of browsers.
     * @return List of browsers believed to be available on the system.
     */
    public Collection<Browser> getBrowsers()
    {
        // This is a read-only view of the live list, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(_browsers);
    }


	/**
	 * Save the current list of browsers to disk.
	 */
	public synchronized void saveBrowsers()
    {
        // Synchronized on the manager, so concurrent saves do not interleave writes to the same
        // file. Failures are only logged.
        File outFile = new File(SystemProperties.getPreferencesFileLocation(), BROWSER_LIST); 
    
        try {
            SerializationUtils.serializeToFile(_browsers, outFile);
        } catch (IOException ie) {
            Debug.log.out(TextFactory.getText("console.BrowserConfigurationManager.save_error", new Object[] { ie.getLocalizedMessage() }));
        }        

    }


    /**
     * Apply changes to the configuration
     * @param b proposed configuration Browser
     */
    public void addBrowser(Browser b)
    {
        _browsers.add(b);
        saveBrowsers();
        _listener.browserConfigurationChanged();
    }

        /**
     * Apply changes to the configuration
     * @param b proposed configuration Browser
     */
    public void updateBrowser(Browser b, String oldname)
    {
        // Only the first browser named oldname is replaced. Inserting at the same index keeps its
        // place in the list. With no match nothing changes, but the list is still saved and
        // listeners are still notified.
        boolean deleting = false;

        // an empty name means the browser is being removed
        if(b.getName().equals(""))
            deleting = true;
                                           
        
        for(int i = 0; i < _browsers.size(); i++)
        {
            Browser browser = _browsers.get(i);
            if(browser.getName().equals(oldname))
            {
                int idx = _browsers.indexOf(browser);
                _browsers.remove(idx);
                
                if(!deleting)
                    _browsers.add(idx, b);

                saveBrowsers();
                _listener.browserConfigurationChanged();
                return;
            }
        }

        saveBrowsers();
        _listener.browserConfigurationChanged();
    }
    
    /**
     * Delete a configured browser
     * @param b a Browser in the configuration
     */
    public void delete(Browser b)
    {
        // Nothing is saved or notified when b was not in the list.
        if(_browsers.remove(b))
        {
            saveBrowsers();
            _listener.browserConfigurationChanged();
        }
    }


    /**
     * Retrieve number of configured browsers 
     * @return count
     */
    public int getNumberBrowsers()
    {
        return _browsers.size();
    }


    /**
     * Retrieve the configured browser at a specific index 
     * @param i index
     * @return browser object
     */
    public Browser getBrowser(int i)
    {
        // An out-of-range index gives null instead of an exception.
        try { return _browsers.get(i); } catch (Exception e) { return null; }
    }

    public Browser getBrowser(String name)
    {
        for(Browser b : _browsers)
        {
            // Exact, case-sensitive match, and the first match wins. A null name matches nothing.
            if (b.getName().equals(name))
                return b;
        }

        return null;
    }

    /**
     * Search for Web Browsers in known search paths and merge all that are 
     * found into the configuration.
     */
    public void autoDetect()
    {
        // Detected browsers are merged into the existing list rather than replacing it.
        Browser.mergeBrowsers(_browsers, Browser.findInstalledBrowsers(), true);
        ensureDefaultBrowserAvailable();
        saveBrowsers();
    }
    
    /**
     * Add a listener to be notified when Browser configuration changes.
     * @param listener
     * @see BrowserConfigurationChangeListener
     */
    public void addBrowserConfigurationChangeListener(BrowserConfigurationChangeListener listener) {
        _listener_manager.addTarget(listener);
    }
    
    /**
     * Stop notifying a listener for Browser configuration changes
     * @param listener
     * @see BrowserConfigurationChangeListener
     */
    public void removeBrowserConfigurationChangeListener(BrowserConfigurationChangeListener listener) {
        _listener_manager.removeTarget(listener);
    }    

}
