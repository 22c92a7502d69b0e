/*
 * Reports resource use on macOS. A daemon thread started by the constructor refreshes a cached CPU
 * load every five seconds, and getLoad reads that value under the same lock that setLoad writes
 * with. Each refresh tries the platform OperatingSystemMXBean first, then the fourth line of top's
 * output, then the first load average from uptime, and finally a fixed value. Memory use comes
 * from the same MXBean, and the other methods give fixed platform answers or run ps for the task
 * list. setFontAliasing is a separate static helper that runs a program in the application
 * directory and logs its error output.
 */
package com.aldelix.trainer.server;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.StringTokenizer;

public class OSXSystem extends AbstractSystem implements Serializable, Runnable {

    /**
     * The thread field is built with this object as its Runnable before the constructor body runs,
     * so it can be set up and started here; as a daemon thread it does not keep the JVM alive.
     */
    public OSXSystem() {
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setName("LinuxSystem resource monitor");
        thread.start();
    }

    @Override
	public void run() {
        try {
            // Loops until it is interrupted during the sleep; an exception that escapes
            // updateValue is printed and ends the thread, after which getLoad keeps returning the
            // last value set.
            while (true) {
                updateValue();
                try {
                    Thread.sleep(UPDATE_PERIOD);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}

    @Override
    public boolean isOSX() {
        return true;
    }

    public static void setFontAliasing() throws InterruptedException, IOException {
        String strExe = SystemProperties.getApplicationDirectory() + "setfontalias";

        ProcessBuilder builder = new ProcessBuilder(strExe);
        Process p = builder.start();

        // Standard output is copied straight to the console, while error output is gathered in
        // memory so it can go into the log message.
        StreamUtils.asyncTransfer(p.getInputStream(), System.out, 128, false);

        OutputStream error_target = new ByteArrayOutputStream(512);
        Thread error_copy = StreamUtils.asyncTransfer(p.getErrorStream(), error_target, 128, false);

        p.waitFor();
        error_copy.join(); // the copy has drained the error output

        Debug.log.out("Font alias output: " + error_target.toString());
    }

    protected void updateValue() throws IOException {
        // Try to get CPU load using modern approach first
        int cpuLoad = getCPULoadFromMXBean();

        // A negative value is the MXBean's failure signal, and only then are external commands
        // run.
        if (cpuLoad < 0) {
            // Fallback to old method if MXBean doesn't work
            try {
                Process process = Runtime.getRuntime().exec("/usr/bin/top -c a -l 1 -n 0");
                InputStream stream = process.getInputStream();

                InputStreamReader readerChar = new InputStreamReader(stream);
                String strLine = readSystemCommand(readerChar);

                stream.close();

                // Output with fewer than four lines gives null, and throwing here sends control to
                // the uptime fallback, just as a failure to start top would.
                if (strLine == null) {
                    throw new IOException("top produced no load line");
                }

                // Only an IOException from this block reaches the uptime fallback; any other
                // exception propagates out of updateValue.
                cpuLoad = parseCPULoad(strLine);
            } catch (IOException e) {
                // Final fallback - use uptime command
                try {
                    Process uptimeProcess = Runtime.getRuntime().exec("/usr/bin/uptime");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(uptimeProcess.getInputStream()));
                    String uptimeLine = reader.readLine();
                    reader.close();

                    // Parse load average from uptime
                    if (uptimeLine != null && uptimeLine.contains("load average")) {
                        // The pattern accepts both "load average:" and "load averages:", leaving
                        // the three averages after the label in parts[1].
                        String[] parts = uptimeLine.split("load average[s]?:");
                        if (parts.length > 1) {
                            String[] loads = parts[1].trim().split("[,\\s]+");
                            if (loads.length > 0) {
                                double loadAvg = Double.parseDouble(loads[0]);
                                // Convert load average to rough percentage (assuming 1.0 = 100% for 1 CPU)
                                cpuLoad = (int)(loadAvg * 100.0 / Runtime.getRuntime().availableProcessors());
                                // For example, "load averages: 2.00 1.50 1.20" on 4 processors
                                // gives 2.00*100/4 = 50, while 6.00 would give 150, which is
                                // capped to 100.
                                cpuLoad = Math.min(100, cpuLoad);
                            }
                        }
                    }
                } catch (Exception uptimeEx) {
                    Debug.log.out("OSXSystem: Unable to get CPU load - " + uptimeEx.getMessage());
                    cpuLoad = 10; // Default fallback
                }
            }
        }

        setLoad(cpuLoad);
    }
    
    private int getCPULoadFromMXBean() {
        try {
            // Use modern OperatingSystemMXBean
            OperatingSystemMXBean osBean = 
                ManagementFactory.getOperatingSystemMXBean();
            
            // getSystemCpuLoad exists only on the com.sun.management subtype, so a bean of any
            // other type goes straight to the -1 result.
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                com.sun.management.OperatingSystemMXBean sunOsBean = 
                    (com.sun.management.OperatingSystemMXBean) osBean;
                
                double cpuLoad = sunOsBean.getSystemCpuLoad();
                // A negative reading means no load is available yet and also ends in -1; the cast
                // below truncates, so 0.379 becomes 37.
                if (cpuLoad >= 0) {
                    // Convert from fraction (0.0-1.0) to percentage (0-100)
                    int cpuPercent = (int)(cpuLoad * 100.0);
                    
                    if (_debug_get_load) {
                        Debug.log.out("OSXSystem: CPU load from MXBean: " + cpuPercent + "%");
                    }
                    
                    return cpuPercent;
                }
            }
        } catch (Exception e) {
            if (_debug_get_load) {
                Debug.log.out("OSXSystem: MXBean CPU load failed - " + e.getMessage());
            }
        }
        
        return -1; // Indicate failure
    }
    
    @Override
	public int getDiskUtilization() {
        return -1;
    }

    public int parseCPULoad(String str) {

        // Expects text such as "5.20% sys, 88.30% idle", and reads the token after SEARCH_STRING
        // as the idle percentage.
        int iStart = str.indexOf(SEARCH_STRING);

        // Without the marker, the fixed FAILURE_VALUE is returned in place of a parsed load.
        if (iStart < 0) return FAILURE_VALUE;

        iStart += SEARCH_STRING.length();

        StringTokenizer st = new StringTokenizer(str.substring(iStart));

        String strValue = (String) st.nextElement();

        if (strValue.endsWith(" ")) {
            strValue = strValue.substring(0, strValue.length()-1);
        }
        if (strValue.endsWith("%")) {
            strValue = strValue.substring(0, strValue.length()-1);
        }

        double idle = Double.parseDouble(strValue);
        // For example, the token "88.30%" becomes 88.30, and 100 - 88.30 = 11.70 is truncated to
        // 11.
        double cpu  = 100.0d - idle;

        return ((int) cpu);
    }

    @Override
	public synchronized int getLoad() {
        // Synchronized with setLoad because the monitor thread writes the value while other
        // threads read it; before the first refresh it returns the initial 10.
        return _iLoad;
    }

	public String readSystemCommand(InputStreamReader readerChar) throws IOException {
        // Returns the fourth line, or null if the output ends sooner; parseCPULoad expects that
        // line to hold the CPU usage summary.
        LineNumberReader reader = new LineNumberReader(readerChar);

        // Strip off first three lines.
        reader.readLine();
        reader.readLine();
        reader.readLine();
        return reader.readLine();
    }

    protected synchronized void setLoad(int l) {
        _iLoad = l;
        if (_debug_get_load) {
            Debug.log.out("OSXSystem:updateValue() Load is: " + l);
        }
    }

    public int getMemoryUsage() throws Exception {
        try {
            OperatingSystemMXBean osBean = 
                ManagementFactory.getOperatingSystemMXBean();
            
            if (osBean instanceof com.sun.management.OperatingSystemMXBean) {
                com.sun.management.OperatingSystemMXBean sunOsBean = 
                    (com.sun.management.OperatingSystemMXBean) osBean;
                
                long totalMemory = sunOsBean.getTotalPhysicalMemorySize();
                long freeMemory = sunOsBean.getFreePhysicalMemorySize();
                
                if (totalMemory > 0) {
                    // For example, 16 GiB total with 4 GiB free gives 100 - 25 = 75 percent used.
                    int usedPercent = 100 - (int)(100.0 * freeMemory / totalMemory);
                    return usedPercent;
                }
            }
        } catch (Exception e) {
            Debug.log.out("OSXSystem: Unable to get memory usage - " + e.getMessage());
        }
        
        // Reached when the bean lacks physical memory sizes, reports a zero total, or throws.
        return 0; // Default fallback
    }

    @Override
	public int getHostMemoryUsage() throws Exception {
        return getMemoryUsage();
    }

    @Override
	public String getKeytool() {
        return KEYTOOL_OSX;
    }

    @Override
    public boolean isWindows() {
        return false;
    }

    @Override
    public boolean isLinux() {
        return false;
    }

    @Override
    public boolean isSolaris() {
        return false;
    }

    @Override
	public String getTaskList() throws IOException {
        return executeAndRead("ps -x");
    }

    private static int FAILURE_VALUE = 77;
    private static String SEARCH_STRING = "sys, ";

    /**
     * Holds the cached CPU percentage shared by the monitor thread and its readers, guarded by
     * this object's lock.
     */
    private int _iLoad = 10;
    private Thread thread = new Thread(this);

    public static String KEYTOOL_OSX = "/usr/bin/keytool";

    private static int UPDATE_PERIOD = 5000; // msec

    /**
     * Read once when the class loads; when it is set, load updates and MXBean readings are written
     * to the debug log.
     */
    public static boolean _debug_get_load =
            DebugProperties.getDebugState("iSystem.getLoad");

}
