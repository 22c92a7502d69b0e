package com.aldelix.trainer.server;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.util.Debug;
import com.aldelix.win32.WindowsServices;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.monitoring.windows.WindowsMonitor;
import com.dalvinia.monitoring.windows.WindowsMonitorPool;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.windows.process.StartupInfo;
import com.dalvinia.windows.ras.RasSupport;
import com.dalvinia.windows.security.WindowsCertificateStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Encapsulates operations involving the underlying host system such
 * as getting environment and system properties
 */

public class WindowsSystem
extends PerformanceMonitoredSystem {
    /**
     * Stays null when the monitor pool could not be set up, so getLocalPerformanceMonitor() may
     * return null and init() has to check for it.
     */
    private final WindowsMonitor _local_monitor;
    
    private WindowsNetworkingSupport _advanced_networking_support;
    
    /*
     * Constants for CreateProcessUser
     *
     *
      The DWORD destined for dwLogonFlags 
     * parameter of CreateProcessWithLogonW function is  obtained from 
     * combining these individual values.
     *
     *  Inspite of the fact that either LOGON_WITH_PROFILE or 
     * LOGON_NETCREDENTIALS_ONLY should be specified ( but not both!) at a time, we 
     * make them both as static final constants that are accessible to clients 
     * just in case we may need to use them in combination with other flags.
     */
    public static final int LOGON_WITH_PROFILE            = 0x00000001; 
    public static final int LOGON_NETCREDENTIALS_ONLY     = 0x00000002;
    
    /**
     * Native libraries are loaded before anything else, and before WindowsServices is told they
     * are loaded. An UnsatisfiedLinkError is not caught here; it leaves the constructor so that
     * createWindowsSystem can try an older class.
     */
    WindowsSystem() {
        // This overridable call runs from the superclass constructor, so a subclass override runs
        // before that subclass's own fields are initialized.
        loadNativeLibraries();
        WindowsServices.systemLibrariesLoaded(this);
        WindowsMonitor wm = null;
        try {
            // Any failure is only logged; the system is still built, just without a local monitor.
            WindowsMonitorPool pool = new WindowsMonitorPool(ThreadUtils.getWpiUtilsGroup());
            wm = pool.getLocalMonitor();
        } catch (Exception e) {
            Debug.log.out("Error initializing local monitor: ", e);
        }
        _local_monitor = wm;
    }
    
    protected void loadNativeLibraries() 
    throws UnsatisfiedLinkError {
        System.loadLibrary("Win32API");
    }
    
    protected WindowsNetworkingSupport createAdvancedNetworkingSupport() {
        return new WindowsNetworkingSupport();
    }
    
    /**
     *  Retrieves a platform-specific <code>WindowsNetworkingSupport</code> for 
     *  this <code>WindowsSystem</code>, which provides a number of additional 
     *  networking utilities
     * @return an advanced networking support component
     */
    public synchronized WindowsNetworkingSupport getAdvancedNetworkingSupport() {
        // Created lazily under this object's lock, so each system holds at most one instance;
        // subclasses choose the type through createAdvancedNetworkingSupport().
        if (_advanced_networking_support==null)
            _advanced_networking_support=createAdvancedNetworkingSupport();
        return _advanced_networking_support;
    }
    
    /**
     * A 32-bit process on 64-bit Windows reports a 32-bit PROCESSOR_ARCHITECTURE, and the real one
     * is in PROCESSOR_ARCHITEW6432; checking both catches that case.
     */
    public boolean is64bit() {
        final String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        final String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
    
        return arch.endsWith("64")
                  || (wow64Arch != null && wow64Arch.endsWith("64"));
    }

    /**
     *  Whether this is a Windows system; always true in this implementation
     * @return true
     */
    @Override
    public final boolean isWindows() {
        return true;
    }
    
    /**
     *  Retrieves a performance monitor component for the local system.
     * @return a performance monitor encapsulating access to local server
     * performance counters
     */
    @Override
    public WindowsMonitor getLocalPerformanceMonitor() {
        return _local_monitor;
    }

    @Override
    public String getTcpExecutableFileNameSuffix() {
        return ".exe";
    }
    
    /**
     *  Retrieves the current process
     * @return a windows process
     */
    public native WindowsProcess getCurrentProcess();

    public native WindowsProcess getProcessById(int processId, int accessFlags)
    		throws IOException;

    /**
     *  Retrieves the raw command line currently running. This string might exceed
     *  the argument limitations of the operating system; use
     *  {@link #getCommandLineArguments()} in order to parse
     *  this argument into its command line components
     * @return the command line, as a single string
     * @throws IOException 
     */
    public native String getCommandLine() throws IOException;
    
    public native String[] parseCommandLineArguments(String commandline)
    throws IOException;
    
    /**
     *  Retrieves the command line currently running broken into an 
     *  array of strings that reflect the command line arguments separated
     *  by spaces and taking into account quotation marks when present
     * @return the command line, split into individual arguments
     * @see #getCommandLine()
     * @throws IOException 
     */
    public String[] getCommandLineArguments()
    throws IOException {
    	// Quote handling is left to the native parser, not to any splitting in Java.
    	return parseCommandLineArguments(getCommandLine());
    }
    
    /**
     *  Provides the number of active processors visible to the OS.
     * @return the number of processors
     */
    public native int getProcessorCount();

    public native String expandEnvironmentString(String env_string) throws IOException;

    /**
     * Subclasses override this to change which counter init() prepares.
     */
    protected CounterDescriptor getDefaultProcessorUtilizationCounter() {
        return PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH;
    }
    
    @Override
    public SystemCertificateStore getRootCertificateStore(boolean user) throws IOException {
        return WindowsCertificateStore.getRootStore(user);
    }
    
    /**
     * Failures are logged, not thrown, and nothing is prepared when there is no local monitor.
     * Preparing W_IO_TIME_UTILIZED here lets getDiskUtilization() read it later.
     */
    void init() {
        if (_local_monitor!=null)
            try {
                //Prepare counters ahead of use
                _local_monitor.getCounter(getDefaultProcessorUtilizationCounter());
                _local_monitor.getCounter(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED);
            } catch (PerformanceMonitorException pme) {
                Debug.log.out("Error initializing counters for local performance monitor", pme);
            }
    }
    
    static WindowsSystem createWindowsSystem(String version) {
        // The table sorts newest first, so tailMap keeps only classes whose version is at or below
        // the requested one, newest first. For example "6.1" yields VistaSystem then XPSystem, and
        // "5.0" yields neither.
        SortedMap<Version, Class<? extends WindowsSystem>> map=getVersionTable().tailMap(new Version(version));
        for (Class<? extends WindowsSystem> sys : map.values())
            try {
                // The constructors are package-private, which is fine because this runs in the
                // same package. Any failure moves on to the next older class.
                return sys.newInstance();
            } catch (Exception ex) {
                Debug.log.out(
                    "WindowsSystem: Unable to initialize system class "+sys, ex);
            } catch (UnsatisfiedLinkError ule) {
                Debug.log.out(
                    "WindowsSystem: Unable to link library (check service pack)",
                    ule);
            }
        // This is the last resort once no versioned class applies or every one failed. If Win32API
        // cannot be loaded either, the link error reaches the caller.
        return new WindowsSystem();
     }
    
    private static SortedMap<Version, Class<? extends WindowsSystem>> getVersionTable(){
        // Reverse order puts the highest version first, which the tailMap lookup above depends on.
        TreeMap<Version, Class<? extends WindowsSystem>> map=new TreeMap<Version, Class<? extends WindowsSystem>>(
            Collections.<Version>reverseOrder());
        map.put(new Version(6), VistaSystem.class);
        map.put(new Version(5, 1), XPSystem.class);
        return map;
    }

    /**
     *  Executes the <code>tasklist</code> command to get a list of
     * running tasks on the server
     * @return the raw output of the tasklist command
     * @throws java.io.IOException if an I/O error occurs
     */
    @Override
    public String getTaskList() throws IOException {
        return executeAndRead("tasklist");
    }
        
    /**
     *  Implemented as the most recent value for the
     * {@link com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor#W_IO_TIME_UTILIZED}
     * performance counter
     * @return the disk utilization
     * @throws java.lang.Exception
     */
    @Override
    public int getDiskUtilization() throws Exception {
        return lookupLastValue(PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED);
    }
    
	private static native WindowsProcess CreateProcessWithLogon(
			String username,
			String domain,
			char[] password,
			int logonflags,
			String appname,
			String commandLine, 
	        int dwCreationFlags,
	        String environment,
	        String currentDirectory, 
	        StartupInfo startupinfo
	        ) throws IOException;

    /**
     * A null args passes no command line, and otherwise the executable path becomes the first
     * token. A null environment or directory is passed to the native call as null.
     */
    public WindowsProcess createProcessWithLogon(
            String username,
            String domain, 
            CharSequence password, 
            int logonflags, 
            File executable, 
            List<String> args,
            int dwCreationFlags, 
            Map<String, String> environment, 
            File currentdirectory, 
            StartupInfo startupinfo)
    throws IOException {
    	final String appname = executable.getAbsolutePath();
    	// The password must not be null. The copy is cleared in finally even when command-line or
    	// environment building throws IllegalArgumentException, or when the native call fails.
    	char[] szpasswd = getSZChars(password);
    	try {
    	    return CreateProcessWithLogon(
            		username, 
            		domain, 
            		szpasswd, 
            		logonflags, 
            		appname, 
            		args!=null?toCommandLine(appname, args):null, 
            		dwCreationFlags, 
            		toEnvironmentBlock(environment), 
            		currentdirectory!=null?currentdirectory.getAbsolutePath():null, 
            		startupinfo);
    	} finally {
            // make our best effort to get rid of the password from memory
            Arrays.fill(szpasswd, '\0');
    	}
    }

    private static native WindowsProcess CreateProcess(
	        String appName, /* LPCTSTR lpApplicationName          // name of executable module */
	        String commandLine, /*lpCommandLine, // command line string */
	        boolean inheritHandles, //bInheritHandles, // handle inheritance flag */
	        int dwCreationFlags,
	        String environment,
	        String currentDirectory
	        , StartupInfo startupinfo
	        ) throws IOException;

    /**
     * Arguments are handled the same way as in createProcessWithLogon, but there are no
     * credentials and handle inheritance is explicit.
     */
    public WindowsProcess createProcess(
            File executable,
            List<String> args,
            boolean inheritHandles,
            int dwCreationFlags,
            Map<String, String> environment,
            File currentdirectory, 
            StartupInfo startupinfo) throws IOException {
        final String appname = executable.getAbsolutePath();
        return CreateProcess(
            appname, 
            args!=null?toCommandLine(appname, args):null, 
            inheritHandles, 
            dwCreationFlags, 
            toEnvironmentBlock(environment), 
            currentdirectory!=null?currentdirectory.getAbsolutePath():null, 
            startupinfo);
    }
    
    /**
     * Returns a null-terminated copy of the CharSequence value as char array.
     * Provides temporary SZ representation of a char[] that can be explicitely passed
     * to the native API and treated as a null terminated string. Return char[] can be 
     * safely cleared, immediately after it's used to pass the string to the native API.
     * @param cs non-null
     * @return non-null
     */
    protected static char[] getSZChars(CharSequence cs) {
        // Always one char longer than the input; for example "abc" becomes {'a','b','c','\0'}.
        final int len = cs.length();
        final char[] chars = new char[len + 1];
        // Attempt 4 different means for extracting string data
        if (cs instanceof String){
            ((String)cs).getChars(0, len, chars, 0);
        } else if (cs instanceof StringBuilder){
            ((StringBuilder)cs).getChars(0, len, chars, 0);            
        } else if (cs instanceof StringBuffer){
            ((StringBuffer)cs).getChars(0, len, chars, 0);            
        } else {
            // Populate in the most brute-force way, char by char.
            // Iterate in reverse order, to catch the potential exception
            // due to immutable length ASAP
            for(int i=len - 1; i >= 0; --i)
                chars[i] = cs.charAt(i);
        }
        // null terminator
        chars[len] = '\0'; 
        return chars;
    }
    
    
    /**
     * For example, executable C:\Program Files\x.exe with args ["-a", "b c"] gives "C:\Program
     * Files\x.exe" -a "b c", with the first and last parts quoted.
     */
    private static String toCommandLine(
            String exectuable,
            List<String> args){
        final StringBuilder sb = new StringBuilder(256);
        appendArg(sb, exectuable);
        for(String arg: args){
            sb.append(' '); // space between the arguments;
            appendArg(sb, arg);
        }
        return sb.toString();
    }
    
    /**
     * Any double quote is rejected with IllegalArgumentException, since quoting would not be able
     * to protect it. Only a space or an empty argument causes quoting.
     */
    private static void appendArg(StringBuilder buf, String arg) {
        // Embedded quotes are not supported
        if (arg.indexOf('"')>=0)
            throw new IllegalArgumentException("quote present in argument: "+arg);
        // Quote arguments that are empty or contain a space
        if (arg.length()==0 || arg.indexOf(' ')>=0) {
            buf.append('"');
            buf.append(arg);
            buf.append('"');
        } else {
            buf.append(arg);
        }
    }
    
    
    /**
     * Each entry becomes name=value followed by NUL, in map iteration order; for example {A=1,
     * B=2} gives "A=1\0B=2\0". A null map gives null, and an empty map gives a single NUL.
     */
    private static String toEnvironmentBlock(Map<String, String> env){
        if (env==null)
            return null;
        if (env.isEmpty())
            return "\0"; // empty environment block
        final StringBuilder buf=new StringBuilder();
        for (Map.Entry<String, String> me: env.entrySet()) {
            String name=me.getKey();
            //Names containing '=' are illegal
            if (name.indexOf('=')>=0)
                throw new IllegalArgumentException("Illegal name for environment variable: "+name);
            buf.append(name);
            buf.append('=');
            buf.append(me.getValue());
            buf.append('\0');
        }
        return buf.toString();
    }    
    
    @Override
    public ShutdownRequest createShutdownRequest() {
        return new ShutdownRequest(
            new String[] { "shutdown.exe" }, "/s", "/r");
    }
    
    /**
     * Created lazily by getRasSupport().
     */
    private RasSupport _ras_support;
    
    /**
     *  Returns <code>RasSupport</code> utility to handle RAS connections.
     * @return a utility class that implements management of RAS software
     *          installed on the local system
     */
    public synchronized RasSupport getRasSupport() {
        // Lazy creation under the lock, so only one RasSupport exists per system.
        if(_ras_support==null)
            _ras_support=new RasSupport(this);
        return _ras_support;
    }

    @Override
    public RemoteNetworkConfigurationLookup getNetworkConfigLookup(){
        // Calling this creates the RasSupport if it does not exist yet.
        return getRasSupport().getNetworkLookup();
    }

}
