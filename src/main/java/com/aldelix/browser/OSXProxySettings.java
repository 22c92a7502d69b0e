package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Class to manage OSX system proxy settings through the networksetup command.
 */
public class OSXProxySettings
{
    static final String SSL = "SSL";

    /** Returns true if the currently running Java Virtual Machine's major version is 11 or higher.
     *  An unknown or unparsable version is treated as 11 or higher.
     * 
     * @return true if Java version is 11 or higher.
     */
    private static boolean isJava11Plus()
    {
        String javaVersion = System.getProperty("java.version");
        if (javaVersion != null) {
            String[] parts = javaVersion.split("\\.");
            if (parts.length > 0) {
                try {
                    // Only the part before the first dot counts: "11.0.2" gives 11 and "1.8.0_292"
                    // gives 1. A first part that is not a number falls to the catch and counts as
                    // 11 or higher.
                    int majorVersion = Integer.parseInt(parts[0]);
                    if (majorVersion >= 11) {
                        return true;
                    }
                    return false;
                } catch (NumberFormatException e) {
                    return true;
                }
            }
        }
        return true;
    }
    
	/** Configures all active OSX networks to use the recorder's HTTP and HTTPS ports as proxy.
	 *  Does nothing on Java 11 or higher.
	 * 
	 *  @exception NoPasswordException if no System password has been set.
	 *  @exception Exception on any other error
	 */
	public static void setOSXSystemProxy() throws NoPasswordException, Exception 
	{
	    // On Java 11 or higher nothing is changed and no password is needed. A "java.version" of
	    // "1.8.0_292" splits to a leading "1", so 1.8 is below 11 and the proxy is set.
	    if (isJava11Plus()) {
	        Debug.log.out("OSXProxySettings.setOSXSystemProxy() - skipping proxy configuration on Java 11+ due to macOS security restrictions");
	        return;
	    }
	    
		Recorder recorder = Recorder.getInstance();
		BrowserProxySettings settings = new BrowserProxySettings();
		int httpport = recorder.getHttpPort();
		int sslport = recorder.getHttpsPort();

		settings.setProxy("http", "127.0.0.1", httpport);
		settings.setProxy("https", "127.0.0.1", sslport);
		settings.setProxyExceptions(new ArrayList<String>());
		settings.setUserConfigurationScope(true);
		settings.setHttpVersion11(true);
		setOSXSystemHTTPProxy(settings);
	}
	
	/** Turns off the HTTP and HTTPS proxies of all active OSX networks.
	 *  Does nothing on Java 11 or higher.
	 * 
	 *  @exception NoPasswordException if no System password has been set.
     *  @exception Exception on any other error
	 */
	public static void unsetOSXSystemProxy() throws NoPasswordException, Exception
	{
	    if (isJava11Plus()) {
            Debug.log.out("OSXProxySettings.unsetOSXSystemProxy() - skipping proxy configuration on Java 11+ due to macOS security restrictions");
            return;
        }
		setOSXSystemHTTPProxy(null);
	}

	/** Sets the OSX system HTTP proxy to the given settings.  Sets for both HTTP and HTTPS, based
	 *  on the given proxy settings.
	 *  @param proxy the proxy settings to set the HTTP proxy to, specify null to unset the proxy.
	 *  @exception NoPasswordException if no System password has been set.
	 *  @exception Exception on any other error
	 */
	public static void setOSXSystemHTTPProxy(BrowserProxySettings proxy) throws NoPasswordException, Exception
	{
		String strHost, strNetwork;
		List<String> listNetworks;
		int iPort;

		synchronized (OSXProxySettings.class)
		{
			// The original settings are captured before any change, so the remembered state is the
			// one from before the recorder touched the proxy.
			if (! _readOriginalProxySettings)
				getOriginalOSXSystemProxySettings();

			SystemProperties prop = SystemProperties.getInstance();
			// The password is checked before any sudo command runs, because each networksetup call
			// needs it piped in.
			if (! prop.isPasswordSet())
				throw new NoPasswordException();

			listNetworks = getActiveNetworks();

			//if null then stop the proxy
			if (proxy == null)
			{
				for (int i = 0; i < listNetworks.size(); i++)
				{
					strNetwork = listNetworks.get(i);
					unsetOSXNetworkProxy(strNetwork, "-setwebproxystate");
					unsetOSXNetworkProxy(strNetwork, "-setsecurewebproxystate");
				}
				return;
			}

			for (int i = 0; i < listNetworks.size(); i++)
			{
				strHost = proxy.getHttpProxyHost();
				strNetwork = listNetworks.get(i);
				iPort = proxy.getHttpProxyPort();
				
				if (! proxy.useProxy())
					unsetOSXNetworkProxy(strNetwork, "-setwebproxystate");
				else
					setOSXHTTPProxy(strNetwork, "-setwebproxy", strHost, iPort);
				
				iPort = proxy.getHttpsProxyPort();
				// An HTTPS failure is only logged so the remaining networks are still processed.
				// An HTTP failure above propagates and stops the loop.
				try
				{
					if (! proxy.useProxy())
						unsetOSXNetworkProxy(strNetwork, "-setsecurewebproxystate");
					else
						setOSXHTTPProxy(strNetwork, "-setsecurewebproxy", strHost, iPort);
				}
                catch (Exception e)
                {
                    Debug.log.out("Encountered something unexpected while trying to set OSX proxy: " + strNetwork, e);
                }
			}
		}
	}

	/** Turns off the given network's proxy of the given type, running networksetup as root
	 *  with the stored system password.
	 *  @param strNetwork network to unset proxy state for, cannot be null or empty string
	 *  @param strType "-setwebproxystate" for HTTP, "-setsecurewebproxystate" for HTTPS, cannot be null or empty
	 */
	protected static void unsetOSXNetworkProxy(String strNetwork, String strType) throws IOException, InterruptedException
	{
		List<String> args = new ArrayList<String>();
		
		args.add("/usr/bin/sudo");	//run the command as root
		// With -k any cached sudo credentials are discarded, so the piped password is always
		// required and always read.
		args.add("-k");	//reset any previous authorization
		args.add("-S");	//get the password that we pipe in for authentication
	    args.add("/usr/sbin/networksetup");
        args.add(strType);  
		args.add(strNetwork);
		args.add("off");
		ProcessBuilder builder = new ProcessBuilder(args);
		
		Process p = builder.start();
		java.io.OutputStream out = p.getOutputStream();
		// The password must be followed by a line separator because sudo -S reads one line from
		// stdin. The stream is then closed so the child sees end of input.
		out.write(SystemProperties.getInstance().getSystemPassword().getBytes());
		out.write(System.getProperty("line.separator").getBytes());
		out.close();
		
		OutputStream error_target = System.err;
		error_target = new ByteArrayOutputStream(512);
		// The child's stderr is copied to System.err on another thread while this thread waits.
		StreamUtils.asyncTransfer(p.getErrorStream(), System.err, 128, false);
		System.err.flush();
		
		// The exit status is not checked, so a failed networksetup call does not throw here.
		p.waitFor();
	}

	/** Retrieves the OSX System proxy settings as they were when first read.
	 *  They are read only once and remembered afterwards.
	 * 
	 *  @return original proxy setting
	 */
	public static BrowserProxySettings getOriginalOSXSystemProxySettings() throws Exception
	{
		synchronized (OSXProxySettings.class)
		{
			if (_readOriginalProxySettings)
				return _browserSettingsOriginal;
			// The flag is set before the read, so if the read throws, later calls return the
			// stored value (null) without reading again.
			_readOriginalProxySettings = true;
			_browserSettingsOriginal = getOSXSystemProxySettings();
			return _browserSettingsOriginal;
		}
	}

	/** Gets the OSX proxy settings.
	 * 
	 * @return proxy settings
	 */
	public static BrowserProxySettings getOSXSystemProxySettings() throws Exception
	{
		BrowserProxySettings settings = new BrowserProxySettings();
		settings.setUseAutoProxy(false);
		settings.setUseProxy(false);
		settings.setUseSystemSettings(true);
		int httpport = 0;
		int sslport = 0;
		List<String> listNetworks = getActiveNetworks();
		for (int i = 0; i < listNetworks.size(); i++)
		{
			settings = getOSXProxySettings(listNetworks.get(i));
			//return the first active network that has an explicit proxy, otherwise the last one read
			if (settings.hasExplicitProxy())
				return settings;
		}
		// With no active networks the defaults above are returned: no proxy, no auto proxy, system
		// settings used.
		return settings;
	}
	
	/** Retrieves the HTTP and HTTPS OSX Proxy Settings on the given network without changing them.
     */
	public static BrowserProxySettings getOSXProxySettings(String strNetwork) throws Exception
	{
		List<String> args = new ArrayList<String>();
		
		//init default settings as no proxy in place
		BrowserProxySettings settings = new BrowserProxySettings();
		settings.setUseProxy(false);
		settings.setUseSystemSettings(true);
		int iPort;
		String strServer;
		
		args.add("-getwebproxy");
		args.add(strNetwork);
		ProcessBuilder builder = new ProcessBuilder(args);
		// networksetup is put in front of the arguments, giving "networksetup -getwebproxy
		// <network>".
		builder.command().add(0, "/usr/sbin/networksetup");
		
		Process p = builder.start();
		p.waitFor();

		InputStream is = p.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String strLine = br.readLine();
		// No output at all is treated as an error rather than as "proxy off".
		if (strLine == null)
			throw new Exception("Unable to determine OSX proxy state.");

		//check whether enabled or not
		if ("Enabled: Yes".compareTo(strLine) == 0)
		{
			//find server name
			strServer = parseProxyServer(br.readLine());
			strServer = strServer.trim();
	
			//find port
			iPort = parseProxyPort(br.readLine());
	
			settings.setUseProxy(true);
			settings.setProxy("http", strServer, iPort);
		}
		
		args = new ArrayList<String>();
		args.add("-getsecurewebproxy");
		args.add(strNetwork);
		builder = new ProcessBuilder(args);
		builder.command().add(0, "/usr/sbin/networksetup");
		p = builder.start();
		p.waitFor();

		is = p.getInputStream();
		br = new BufferedReader(new InputStreamReader(is));
		strLine = br.readLine();
		if (strLine == null)
			throw new Exception("Unable to determine OSX proxy state.");

		//check whether enabled or not
		if ("Enabled: Yes".compareTo(strLine) == 0)
		{
			//find server name
			strServer = parseProxyServer(br.readLine());
			strServer = strServer.trim();
	
			//find port
			iPort = parseProxyPort(br.readLine());
	
			// HTTP and HTTPS share one use-proxy flag, so either one being enabled sets it.
			settings.setUseProxy(true);
			settings.setProxy("https", strServer, iPort);
		}

		return settings;
	}

    /** Imports the given certificate into the keychain and adds it as a trusted certificate.
     */
	public static void setCertificateAuthority(File f) throws IOException, InterruptedException
    {
        List<String> args = new ArrayList<String>();
        args.add("security");
        args.add("add-certificates");
        args.add(f.getAbsolutePath());
        ProcessBuilder builder = new ProcessBuilder(args);
        Process p = builder.start();
        // The two security commands run one after another. Only their first output line is read,
        // and it is not used.
        p.waitFor();
        InputStream is = p.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String strLine = br.readLine();
        	args = new ArrayList<String>();
            args.add("security");
            args.add("add-trusted-cert");
            args.add(f.getAbsolutePath());
            builder = new ProcessBuilder(args);
            p = builder.start();
            p.waitFor();
            is = p.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            strLine = br.readLine();
    }

    /** Parses the string to retrieve the server name
     */
	private static String parseProxyServer(String str)
	{
		String delims = "[:]";
		String[] tokens = str.split(delims);
		if (tokens == null)
			return null;
		// The server is the text between the first and second colon of a line such as "Server:
		// proxy.local". A line without a colon throws ArrayIndexOutOfBoundsException.
		return tokens[1];
	}

	/** Parses the string to retrieve the server port
     */
    private static int parseProxyPort(String str)
	{
		String delims = "[:]";
		String[] tokens = str.split(delims);
		if (tokens == null)
			return 0;
		String strPort = tokens[1];
		strPort = strPort.trim();
		return Integer.parseInt(strPort);
	}

    /** Sets the given network's proxy of the given type, running networksetup as root
     *  with the stored system password.
     *  @param strNetwork name of the network
     *  @param strType -setwebproxy for HTTP, -setsecurewebproxy for HTTPS
     *  @param strHost host of the proxy server
     *  @param iPort port of the proxy server
     */
	protected static void setOSXHTTPProxy(String strNetwork, String strType, String strHost, int iPort) throws Exception
	{
		List<String> args = new ArrayList<String>();
		args.add(strType);	//setwebproxy or setsecurewebproxy
		args.add(strNetwork); //name of network, like Wi-Fi
		args.add(strHost); //host
		args.add(String.valueOf(iPort)); //port
		args.add("off");
		ProcessBuilder builder = new ProcessBuilder(args);
		// The resulting command is "sudo -k -S networksetup <type> <network> <host> <port> off".
		builder.command().add(0, "/usr/bin/sudo");	//run the command as root
		builder.command().add(1, "-k");	//reset any previous authorization
		builder.command().add(2, "-S");	//get the password that we pipe in for authentication
		builder.command().add(3, "/usr/sbin/networksetup");
		
		Process p = builder.start();
		SystemProperties.getInstance();
		
		java.io.OutputStream out = p.getOutputStream();
		out.write(SystemProperties.getInstance().getSystemPassword().getBytes());
		out.write(System.getProperty("line.separator").getBytes());
		out.close();
		
		OutputStream error_target = System.err;
		error_target = new ByteArrayOutputStream(512);
		StreamUtils.asyncTransfer(p.getErrorStream(), System.err, 128, false);
		System.err.flush();
		
		p.waitFor();
	}

	/** Determines if the system password is correct by performing an insignificant system call
	 *  with the password given as an argument.
	 *  @param str the supposedly valid system password
	 * 
	 *  @return true if the password was correct, false if not
	 */
	public static boolean checkSystemPassword(String password)
	{
		List<String> args = new ArrayList<String>();
		args.add("/usr/bin/sudo");	//run the command as root
		args.add("-k");		//reset any previous authorization
		args.add("-S"); //get the password that we pipe in for authentication
		args.add("ls"); //use "ls" as the command because it is fast and harmless
		
		try
		{
			ProcessBuilder builder = new ProcessBuilder(args);
			Process p = builder.start();
			java.io.OutputStream out = p.getOutputStream();
			out.write(password.getBytes());
			out.write(System.getProperty("line.separator").getBytes());
			out.close();
			
			InputStream is = p.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// The first line of ls output is taken as proof of success. No output at all, or an
			// exact "Sorry" line, counts as a wrong password.
			String strLine = br.readLine();
			if (strLine == null)
				throw new Exception("Password is incorrect.");
			if ("Sorry".compareTo(strLine) == 0)
				throw new Exception("Password is incorrect.");
			p.waitFor();
		}
		catch (Exception e)
		{
			// Any failure, including not being able to start sudo, is reported as an incorrect
			// password.
			return false;
		}
		return true;
	}

	/** Backs up the given proxy setting to disk so that it can be restored later on.
	 * 
	 *  @param settings to write to the file system and restore later on again
	 */
	public static void saveProxySettingsToDisk(BrowserProxySettings settings) throws Exception
	{
		SavedBrowserConfig savedProxy = new SavedBrowserConfig();
		// The settings are stored under the name "System".
		savedProxy.setBrowser("System", settings);
		savedProxy.save();
	}

	/** Reads the proxy settings from disk, if they are found, and return.
	 * 
	 *  @return stored OSX HTTP proxy settings, null if not found
	 */
	public static BrowserProxySettings readProxySettingsFromDisk() throws Exception
	{
		SavedBrowserConfig savedProxy = new SavedBrowserConfig();
		
		if (! savedProxy.open())
			return null;
		
		return savedProxy.getSettings();
	}

	/** Erases the backup proxy settings on the disk.
     */
	public static void deleteBackupProxySettings() throws Exception
	{
		SavedBrowserConfig savedProxy = new SavedBrowserConfig();
		savedProxy.saveEmpty();
	}

    /**
     * Both fields are read and written under the class lock in the methods above.
     */
    static boolean _readOriginalProxySettings = false;
	static BrowserProxySettings _browserSettingsOriginal = null;

	/** Sets this password for all communication as admin, if it is correct.
	 *  @param strPassword admin system password for OSX
	 *  
	 *  @return false if the password is incorrect, otherwise the result of storing it
	 */
	public static boolean setOSXSystemPassword(String strPassword)
	{
		// The password is verified first, so a wrong password is never stored.
		if (! checkSystemPassword(strPassword))
			return false;
		return SystemProperties.getInstance().setSystemPassword(strPassword);
	}

	/** Retrieves a list of all network services available to the user, even if inactive.
	 * 
	 *  @return each output line of networksetup -listallnetworkservices
	 */
	public static List<String> getAllNetworks() throws Exception
	{
		List<String> lAll = new ArrayList<String>();
		
		List<String> args = new ArrayList<String>();
		args.add("/usr/sbin/networksetup");
		args.add("-listallnetworkservices");
		ProcessBuilder builder = new ProcessBuilder(args);
		Process p = builder.start();
		p.waitFor();
		InputStream is = p.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String strLine = null;
		// Every output line of -listallnetworkservices is returned as is and later queried as a
		// service name.
		while ((strLine = br.readLine()) != null)
			lAll.add(strLine);
		
		return lAll;
	}

	/** Retrieves a list of network services that are active, having an IP address
	 *  assigned to them.
	 *  
	 *  @return list of active network services, such as "Wi-Fi"
	 */
	public static List<String> getActiveNetworks() throws Exception
	{
		synchronized (OSXProxySettings.class)
		{
			List<String> listNetworkInfo;
			List<String> listAllNetworks = getAllNetworks();
			List<String> listNetworksEnabled = new ArrayList<String>();
	
			for (int i = 0; i < listAllNetworks.size(); i++)
			{
				//get info on this network
				String strNetwork = listAllNetworks.get(i);
				List<String> args = new ArrayList<String>();
				args.add("/usr/sbin/networksetup");
				args.add("-getinfo");
				args.add(strNetwork);
				ProcessBuilder builder = new ProcessBuilder(args);
				Process p = builder.start();
				p.waitFor();
				InputStream is = p.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String strLine = null;
				listNetworkInfo = new ArrayList<String>();
				while ((strLine = br.readLine()) != null)
				{
					listNetworkInfo.add(strLine);
				}
				
				//the network counts as active when an IP address is assigned to it
				String strInfo;
				for (int j = 0; j < listNetworkInfo.size(); j++)
				{
					strInfo = listNetworkInfo.get(j);
					if (strInfo.startsWith("IP address:"))
					{
						if (strInfo.length() > "IP address:".length())
						{
							listNetworksEnabled.add(strNetwork);
						}
					}
				}
			}
			return listNetworksEnabled;
		}
	}
}
