package com.aldelix.trainer.server;

import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.ExitWatcher;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.OverwriteApplicationFilesOnRebootPolicy;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.util.Duration;
import com.dalvinia.vm.VmProperties;
import com.dalvinia.windows.ui.Desktop;
import com.dalvinia.windows.ui.WindowsUISupport;
import com.dalvinia.windows.ui.devicecontext.DeviceMode;
import com.dalvinia.windows.ui.devicecontext.DisplayDevice;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jtools.license.EngineLicenseMonitor;
import jtools.license.LicenseMonitorMemento;

/**
 * The RemotePlaybackEngine instance controlls the playback of scripts on remote machines.  In the terms of
 * our particlular architecture, it is a Virtual User.  Clients can communicate with the remote machine
 * by connecting to the RMI registry (see the init() method in this class).
 */
public class RemotePlaybackEngine extends LocalPlaybackEngine {
  private IdleEngineTerminator _idle_engine_terminator = new IdleEngineTerminator(this);
  private final AgentApplication _application_control = AgentApplication.getLocalInstance();
  public static final String AUTOREBOOT_PARAM = "autoreboot";
  public static final String AUTORESTART_PARAM = "autorestart";

  /**
   * Comparator class for determining the best (most desireable) display
   * mode from a given list.
   */
  private static class DisplayModeComparator implements Comparator<DisplayMode> {
    DisplayModeComparator()   {
    }

    /**
     * Compares the display modes by it's number of pixels or, if that is the same, then by number of
     * colors that can be displayed in that mode.
     *
     * @param   o1 Display Mode
     * @param   o2 Display Mode
     * @return  a negative integer, zero, or a positive integer as the first mode is less than, equal to, or greater than the second.
     */
    public int compare(DisplayMode o1, DisplayMode o2) {
      int area1 = o1.getWidth() * o1.getHeight();
      int area2 = o2.getWidth() * o2.getHeight();

      if (area1 != area2) return area1 - area2; // default sort order is by screen area
      else return o1.getBitDepth() - o2.getBitDepth(); // else by color depth
    }
  }

  private RemotePlaybackEngine(final EngineClientSocketFactory ecsf) throws RemoteException {
    super(ecsf);
  }

  protected void readEngineCapacityProperties(final SystemProperties props) {
    _max_user_capacity = props.getEngineUserCapacity();
    _max_real_user_capacity = props.getEngineRealUserCapacity();
    _starting_user_capacity = props.getStartingRemoteEngineUserCapacity();
  }

  private static void configureDefaultExceptionHandler() {
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread thread, Throwable thrown) {
        if (!(thrown instanceof ThreadDeath))
          Debug.log.out("Uncaught exception on thread " + thread, thrown);
      }
    });
  }


  /**
   * Instantiates the LoadEngine Application.
   *
   * @param args command-line arguments
   * @throws RemoteException The RMI Exception, thrown when object creation fails
   */
  public static void main(String[] args) throws RemoteException {
    Debug.setLogger(new FileAndConsoleLogger());

    // for good hygene, we install a catch-all handler that will allow us to find
    // out if an exception has brought down this VU.
    configureDefaultExceptionHandler();

    VmProperties.initialize();

    try {
      init();
    } catch (RemoteException re) {
      Debug.log.out(TextFactory.getText("console.LoadEngine.initialization_error"), re);
      throw re;
    }

    enableCommandLineFeatures(Arrays.asList(args));

    SystemProperties props = SystemProperties.getInstance();
    String serial_num = "engine";

    try {
      // first shout out so that the controller knows we're booting
      EngineLicenseMonitor monitor = new EngineLicenseMonitor(new LicenseMonitorMemento("ENGINE", Integer.toString(props.getRmiRegistryPort()), serial_num));
      monitor.sendAnnouncement();

    } catch (IOException ex) {
      Debug.log.out(TextFactory.getText("console.LoadEngine.broadcast_failed"), ex);
    }

    printReadyMessage();

    Thread watcher = new Thread(new ExitWatcher(TextFactory.getText("console.LoadEngine.appname")));
    watcher.setDaemon(true);
    watcher.start();
  }

  private static void enableCommandLineFeatures(List<String> args) {
    boolean willreboot = false;
    if (args.contains(AUTOREBOOT_PARAM)) {
      iSystem system = SystemFactory.getInstance().getSystem();
      if (system.isWindows()) {
        try {
          SerializableFile.addRedirectionPolicy(new OverwriteApplicationFilesOnRebootPolicy());
          AgentApplication.getLocalInstance().setAutoRestartHandler(new AutoRebootHandler());

          if (DEBUG_COMMAND_LINE) Debug.log.out("RemotePlaybackEngine.enableCommandLineFeatures - autoreboot support enabled");
          willreboot = true;
        } catch (Exception ex) {
          Debug.log.out("RemotePlaybackEngine.enableCommandLineFeatures - unable to enable autoreboot policy", ex);
        }
      } else {
        Debug.log.out("\"autoreboot\" feature not supported on this platform, and will be ignored.");
      }
    }
    
    if (! willreboot && args.contains(AUTORESTART_PARAM)) {
      AgentApplication.getLocalInstance().setAutoRestartHandler(new AgentApplication.RestartHandler());
      if (DEBUG_COMMAND_LINE) Debug.log.out("RemotePlaybackEngine.enableCommandLineFeatures - autorestart support enabled");
    }
  }

  private static void analyzeDisplay() {
    try {
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice device = env.getDefaultScreenDevice();
      Debug.log.out("RemotePlaybackEngine.analyzeDisplay - current mode:" + label(device.getDisplayMode()));
      Debug.log.out("RemotePlaybackEngine.analyzeDisplay - available modes:");
      DisplayMode[] modes = device.getDisplayModes();
      for (DisplayMode mode : modes)
        Debug.log.out(label(mode));

      if (modes.length <= 1) {
        Debug.log.out("Only one mode supported, no need to change");
        return;
      }
      Arrays.sort(modes, new DisplayModeComparator());
      DisplayMode bestmode = modes[modes.length - 1];
      Debug.log.out("Determined \"best\" mode: " + label(bestmode));

      WindowsUISupport winuisupport = ((XPSystem) SystemFactory.getInstance().getSystem()).getUiSupport();
      List<DisplayDevice> devices = winuisupport.getDisplayDevices(0);

      Debug.log.out("Available Displays: " + devices);
      devices = new ArrayList<DisplayDevice>(devices);
      for (Iterator<DisplayDevice> it = devices.iterator(); it.hasNext();) {
        DisplayDevice dd = it.next();
        // keep only the devices attached to the desktop
        if (! dd.hasStateFlag(1)) it.remove();
      }
      Debug.log.out("Desktop displays: " + devices);

      final Desktop thread_desktop = winuisupport.getCurrentThreadDesktop();
      // open the input desktop with MAXIMUM_ALLOWED access
      final Desktop input_desktop = winuisupport.openInputDesktop(0, false, Integer.MIN_VALUE);
      input_desktop.setThreadDesktop();

      DeviceMode devicemode = new DeviceMode();
      devicemode.setHeightPixels(bestmode.getHeight());
      devicemode.setWidthPixels(bestmode.getWidth());
      if (bestmode.getBitDepth() != DisplayMode.BIT_DEPTH_MULTI) devicemode.setBitDepth(bestmode.getBitDepth());
      try {
        Debug.log.out("Attempting to set default device mode.");
        winuisupport.changeDisplaySettings(devicemode, 0);
        Debug.log.out("Display mode changed!");
      } catch (Throwable t) {
        Debug.log.out("Display setting change failed:", t);
      }

      if (! devices.isEmpty()) {
        for (final DisplayDevice dd : devices) {
          try {
            Debug.log.out("Attempting to set device mode on " + dd);
            winuisupport.changeDisplaySettings(dd._device_name, devicemode, 0);
            Debug.log.out("Display mode changed!");
          } catch (Throwable t) {
            Debug.log.out("Display setting change failed:", t);
          }
        }
      } else {
        Debug.log.out("No display devices attached to this desktop?!");
      }

      thread_desktop.setThreadDesktop();
      input_desktop.close();

    } catch (Throwable ex) {
      Debug.log.out("RemotePlaybackEngine.analyzeDisplay", ex);
    }
  }

  private static String label(DisplayMode mode) {
    StringBuilder builder = new StringBuilder(64);
    builder.append("[width=").append(mode.getWidth());
    builder.append(",height=").append(mode.getHeight());
    builder.append(",depth=");
    final int depth = mode.getBitDepth();
    if (depth == DisplayMode.BIT_DEPTH_MULTI) {
      builder.append("MULTI");
    } else {
      builder.append(depth);
    }
    builder.append(",refresh=");
    final int refresh = mode.getRefreshRate();
    if (refresh == DisplayMode.REFRESH_RATE_UNKNOWN) {
      builder.append("UNKNOWN");
    } else {
      builder.append(refresh);
    }
    builder.append(']');
    return builder.toString();
  }

  public static boolean DEBUG_COMMAND_LINE = DebugProperties.getDebugState("RemotePlaybackEngine.command_line_args");

  private static void printReadyMessage() {
     Debug.log.out(TextFactory.getText("console.LoadEngine.ready"));
  }

  public static void init() throws RemoteException, IllegalStateException {
    EngineClientSocketFactory client_socket_factory = createDefaultRmiClientSocketFactory();
    int registry_port = SystemProperties.getInstance().getRmiRegistryPort();
    int engine_port = SystemProperties.getInstance().getRmiEnginePort();
    Registry registry;
    try {
      registry = LocateRegistry.createRegistry(registry_port, client_socket_factory, LOCAL_SERVER_FACTORY);
    } catch (RemoteException re) {
      // OK, maybe we were already running , so let's try looking for one of those
      try {
        registry = LocateRegistry.getRegistry(null, registry_port, client_socket_factory);

      } catch (RemoteException dblex) {
        // bah, just throw the original exception
        throw re;
      }
    }


    StringBuilder listening_msg = new StringBuilder(TextFactory.getText("console.LoadEngine.listeningOn")).append(' ');
    try {
      listening_msg.append(LOCAL_SERVER_FACTORY.getBindingAddressName());
    } catch (UnknownHostException ignore) {
    }

    listening_msg.append(':').append(registry_port);
    Debug.log.out(listening_msg.toString());
    Debug.log.setEchoToConsole(true);

    String rmi_server_host_override = System.getProperty("java.rmi.server.hostname");
    if (rmi_server_host_override != null) {
      Debug.log.out(TextFactory.getText("console.hostname_override", new Object[] {rmi_server_host_override}));
    }

    RemotePlaybackEngine engine = new RemotePlaybackEngine(client_socket_factory);
    try {
      registry.bind(RMI_SERVER_NAME, engine);
      registry.bind("PeltaNorAgentApplication", UnicastRemoteObject.exportObject(engine._application_control, engine_port, client_socket_factory, LOCAL_SERVER_FACTORY));
    } catch (AlreadyBoundException abe) {
      engine.stop();

      String message = TextFactory.getText("console.LoadEngine.already_bound");
      Debug.log.out(message);
      throw new IllegalStateException(message);
      
    } catch (RemoteException re) {
      engine.stop();
      throw re;
    }

    Debug.log.out(TextFactory.getText("console.LoadEngine.started"));
    NetworkAddressFactory.externalInitialize();
  }



  public void sendFile(byte[] bytes, String file_name) throws RemoteException, IOException, FileNotFoundException {
    Debug.log.out(TextFactory.getText("console.LoadEngine.receiving", new Object[] {file_name}));
    // The controller names the file in its own client certificate folder; only the name is
    // kept, and the file is written to this engine's folder.
    File folder = ClientCertificateManager.getInstance().getFolder();
    File f = new File(folder, new File(file_name.replace('/', File.separatorChar)).getName());
    if (! folder.getCanonicalFile().equals(f.getCanonicalFile().getParentFile()))
      throw new IOException("not a file name: " + file_name);
    if (! f.exists()) {
      File parent = f.getParentFile();

      if (parent != null)
        if (! parent.exists())
          parent.mkdirs();
    }
    f.delete();
    f.createNewFile();
    FileOutputStream stream = new FileOutputStream(f);
    try {
      stream.write(bytes);
    } finally {
      stream.close();
    }
  }

  public void sendFile(SerializableFile content) throws RemoteException, IOException {
    super.sendFile(content);
    if (_debug_sendFile) Debug.log.out(TextFactory.getText("console.LoadEngine.receiving", new Object[] {content.getFile()}));
   

  }

  /**
   * Wraps the specified path in a SerializableFile so that it can be downloaded from this engine.
   * @param path the file to download
   * @return the file, backed by a temporary path with the same extension
   * @throws IOException
   */
  public SerializableFile downloadFile(IFilePath path) throws IOException {
    String trailer = path.getFile().getName();

    int dot = trailer.lastIndexOf('.');
    if (dot >= 0)
      trailer = trailer.substring(dot);
    else
      trailer = null;

    SerializableFile file = new SerializableFile(path, new TempFilePath("wplt_download", trailer, true));
    if (_debug_sendFile) Debug.log.out(TextFactory.getText("console.LoadEngine.sending", new Object[] {file.getFile()}));
    return file;
  }

  public Collection<FileMetaInfo> filterOutAvailableFiles(final Collection<FileMetaInfo> files) {
     return UploadFileManager.removeAvailableFilesFrom(files);
  }

  public void setIdleTermination(boolean enabled, Duration duration) {
    if (enabled && (duration == null)) throw new IllegalArgumentException("duration cannot be null if enabled is true");
    SystemProperties.getInstance().setIdleEngineTerminationDuration(duration);
    SystemProperties.getInstance().setIdleEngineTerminationEnabled(enabled);

    // no matter what we'll save the settings for next time
    try {
      SystemProperties.getInstance().save();
    } catch (IOException e) {
      Debug.log.out("RemotePlaybackEngine.setIdleTermination() - unable to save system properties", e);
    }

    _idle_engine_terminator.reset(enabled);
  }

  public Duration getIdleTerminationDuration() {
    return SystemProperties.getInstance().getIdleEngineTerminationDuration();
  }

  public boolean isIdleTerminationEnabled() {
    return SystemProperties.getInstance().isIdleEngineTerminationEnabled();
  }

  public void start() throws RemoteException, IllegalArgumentException {
    super.start();
    AgentApplication.getLocalInstance().requestNonIdle(this);
  }

  public void stop() {
    super.stop();
    AgentApplication.getLocalInstance().releaseNonIdle(this);

    // the engine is stopped, so announce that it is ready again
    printReadyMessage();
  }

  /**
   * Looks up the playback engine bound in the RMI registry at the given host and port.
   * @return the remote playback engine
   * @throws java.rmi.RemoteException
   * @throws java.rmi.NotBoundException
   */
  public static iPlaybackEngine getInstance(final String host, int port, Proxy proxy) throws RemoteException, NotBoundException {
    return (iPlaybackEngine) lookup(host, port, proxy, RemotePlaybackEngine.RMI_SERVER_NAME);
  }

  public static IAgentApplication getAgentControl(final String host, int port, Proxy proxy) throws RemoteException, NotBoundException {
    return (IAgentApplication) lookup(host, port, proxy, "PeltaNorAgentApplication");
  }

  private static Remote lookup(final String host, int port, Proxy proxy, final String appid) throws RemoteException, NotBoundException {
    EngineClientSocketFactory factory = createDefaultRmiClientSocketFactory();
    factory.setProxy(proxy);
    EngineClientSocketFactory.OverrideConnectionRequest override =
    EngineClientSocketFactory.setDefaultConnectionForIncomingFactory(proxy, host);
    try {
      Registry registry = LocateRegistry.getRegistry(host, port, factory);
      return registry.lookup(appid);
    } finally {
      override.restore();
    }
  }
}
