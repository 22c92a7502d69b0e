package com.aldelix.util;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.server.ShutdownRequest;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.process.ProcessKiller;

import java.io.IOException;

/**
 * The operating system the program runs on: what it is, how busy the machine is, and the system
 * services the program uses.
 */
public interface iSystem {
   boolean isOSX();

   boolean isWindows();

   boolean isLinux();

   boolean isSolaris();

   /**
    * @return the processor load, 0 to 100
    */
   int getLoad();

   /**
    * @return the share of time the disks were busy, 0 to 100 (-1 when unknown)
    */
   int getDiskUtilization() throws Exception;

   /**
    * @return the share of processor time taken from this virtual machine by its host, 0 to 100
    */
   int getStealPercent();

   /**
    * @return the share of physical memory in use, 0 to 100
    */
   int getHostMemoryUsage() throws Exception;

   /**
    * @return the performance monitor of this machine, or null when there is none
    */
   SystemPerformanceMonitor getLocalPerformanceMonitor();

   /**
    * @return the path of the keytool program
    */
   String getKeytool();

   /**
    * @return the list of running programs, as the system writes it
    */
   String getTaskList() throws IOException;

   /**
    * @return the suffix of executable file names (e.g. ".exe"), or ""
    */
   String getTcpExecutableFileNameSuffix();

   /**
    * @param user true for the store of the user, false for the store of the machine
    * @return the store of trusted root certificates, or null when there is none to manage
    */
   SystemCertificateStore getRootCertificateStore(boolean user) throws IOException;

   /**
    * @return how to shut down or restart the machine
    */
   ShutdownRequest createShutdownRequest();

   /**
    * @return the lookup of dial-up and VPN connections, or null when there is none
    */
   RemoteNetworkConfigurationLookup getNetworkConfigLookup();

   /**
    * @return the way to end processes, or null to use {@link Process#destroy()}
    */
   ProcessKiller getProcessKiller();

   /**
    * Runs a command and returns what it wrote to its standard output.
    */
   String executeAndRead(String command) throws IOException;
}
