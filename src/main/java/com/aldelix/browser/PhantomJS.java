/*
 * Describes PhantomJS as a headless browser that cannot record, has nothing to clear and counts as
 * a real browser only when the system properties enable all real browsers. findInstallations picks
 * one executable path: the browser.phantomjs.path system property if set, otherwise a bundled file
 * under the utils webdriver folder chosen by platform. If that file exists, it is run with
 * --version to label the single entry returned.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.PhantomJSBrowserInstance;
import com.dalvinia.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PhantomJS extends Browser 
{
    private static final long serialVersionUID = 9118892407865366309L;

    /**
     * Private, so instances come only from findInstallations.
     */
    private PhantomJS(String name, String version, String path)
    {
        super(name, version, path);
    }
    
    @Override
    public boolean isRecordingSupported()
    {
        return false;
    }

    @Override
    public void clearCache()
    {
    }

    @Override
    public void clearCookies()
    {
    }

    @Override
    public boolean isRealBrowsersSupported()
    {
        return SystemProperties.getInstance().enableAllRealBrowsers();
    }

    @Override
    public BrowserInstance getBrowserInstance(BrowserContext context)
    {
        // Each call builds a new instance bound to the executable path; the context argument is
        // not used.
        return new PhantomJSBrowserInstance(getPath());
    }
    
    @Override
    public BrowserType getType()
    {
        return BrowserType.PhantomJS;
    }

    public static ArrayList<PhantomJS> findInstallations()
    {
        ArrayList<PhantomJS> list = new ArrayList<PhantomJS>();
        String path, version;
        // The property overrides platform detection; if it points to a missing file the result is
        // empty rather than falling back to the bundled copy.
        String phantomjs_path = System.getProperty("browser.phantomjs.path");
        iSystem system = SystemFactory.getInstance().getSystem();
        if (phantomjs_path != null)
        {
            path = phantomjs_path;
        }
        else if (system.isWindows())
        {
            path = SystemProperties.getUtilsFile("webdriver/phantomjs.exe").getAbsolutePath();
        }
        else if (system.isLinux())
        {
            path = SystemProperties.getUtilsFile("webdriver/phantomjs-linux64").getAbsolutePath();
        }
        else if (system.isOSX())
        {
            path = SystemProperties.getUtilsFile("webdriver/phantomjs").getAbsolutePath();
        }
        else
        {
            // An unrecognised platform yields an empty list without touching the file system.
            return list;
        }
        if (new File(path).exists())
        {
            // discover the version of phantomjs
            java.lang.Process process = null;
            try
            {
                process = new ProcessBuilder(path, "--version").start();
                BufferedReader stdin = new BufferedReader(new InputStreamReader(process.getInputStream()));
                try
                {
                    // Only the first output line is taken as the version string.
                    version = stdin.readLine();
                }
                finally
                {
                    stdin.close();
                }
                Version version_num = new Version(version);
                // Any version that Version does not report as all numeric is shown as the
                // placeholder "?.?.?", the same one used when the process fails.
                if (! version_num.isAllNumeric())
                    version = "?.?.?";
            }
            catch (IOException e)
            {
                if (process != null)
                    Debug.log.out("process.exitValue()=" + process.exitValue());
                Debug.log.out("PhantomJS.findInstallations()", e);
                version = "?.?.?";
            }
            finally
            {
                // The process is destroyed whether or not reading succeeded, so no child process
                // outlives the check.
                if (process != null)
                    process.destroy();
            }
            // The list therefore holds at most one installation.
            list.add(new PhantomJS("Headless browser (based on WebKit)", version, path));
        }
        return list;
    }

}
