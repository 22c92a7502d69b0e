package com.aldelix.trainer.controller;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.privilege.DemoConflictMonitor;
import com.dalvinia.privilege.LicenseDisabledEvent;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.net.mime.MimeDatabase;
import com.dalvinia.support.SupportQuestion;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.vm.VmProperties;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseMonitor;

import org.apache.http.HttpResponse;

/**
 * The controller started from a command line: <code>HeadlessController COMMAND ARGS...</code>.
 * It sets up what the plug-in start (WpiUtils.start) sets up inside the platform, then runs one
 * command through the classes of the application and exits.
 * <p>
 * The settings, preferences and workspace folders are those of the plug-in start unless the Java
 * system properties ConfigFileLocation, PreferencesFileLocation or WorkspaceLocation name others.
 */
public class HeadlessController {

	/**
	 * One command of the controller: runs with the arguments that follow its name and returns the
	 * exit status.
	 */
	interface Command {
		int run(String[] args) throws Exception;
	}

	private static final Map<String, Command> COMMANDS = new LinkedHashMap<String, Command>();
	private static final Map<String, String> USAGE = new LinkedHashMap<String, String>();

	static {
		add("settings", "[KEY [VALUE]]   print the settings, one setting, or store one", HeadlessController::settings);
		add("repo", "create FILE | list FILE   create a repository, or list what it holds", HeadlessController::repo);
		add("support", "EMAIL SUBJECT TEXT [FILE...]   send a support question with attached files to the support desk", HeadlessController::support);
	}

	private static void add(String name, String usage, Command command) {
		COMMANDS.put(name, command);
		USAGE.put(name, usage);
	}

	static PrintStream out = System.out;

	public static void main(String[] args) throws Exception {
		Command command = args.length == 0 ? null : COMMANDS.get(args[0]);
		if (command == null) {
			usage();
			System.exit(2);
		}
		start();
		int status = command.run(Arrays.copyOfRange(args, 1, args.length));
		if (status >= 0)
			System.exit(status);
	}

	private static void usage() {
		System.err.println("usage: HeadlessController COMMAND ARGS...");
		for (Map.Entry<String, String> entry : USAGE.entrySet())
			System.err.println("  " + entry.getKey() + " " + entry.getValue());
	}

	/**
	 * Sets the locations, the diagnostic log, the settings and the licence listeners up, as the
	 * plug-in start does.
	 */
	static void start() {
		SystemProperties.setConfigFileLocation(System.getProperty("ConfigFileLocation", System.getProperty("user.dir") + "/config"));
		SystemProperties.setPreferencesFileLocation(System.getProperty("PreferencesFileLocation", SystemProperties.DEFAULT_PREFERENCES_LOCATION));
		SystemProperties.setWorkspaceLocation(System.getProperty("WorkspaceLocation", System.getProperty("user.home") + "/WebPerformance7"));

		File logfolder = new File(SystemProperties.getPreferencesFileLocation());
		if (!logfolder.exists())
			logfolder.mkdirs();
		Debug.setLogger(new FileAndConsoleLogger(logfolder));
		CloudAccounts.initLogFolder(logfolder);

		SystemProperties props = SystemProperties.getInstance();
		props.initializeMulticastProperties();
		VmProperties.initialize();
		FeatureFaultLog.checkAndDisableFaults();

		initializeLicenseListeners();
	}

	/**
	 * Logs licence cancellations in the diagnostic log, then announces the installed licences and
	 * attaches the licence listeners from a daemon thread, as the plug-in start does.
	 */
	private static void initializeLicenseListeners() {
		final PrivilegeManager manager = PrivilegeManager.getInstance();
		manager.setLicenseDisabledListener(new PrivilegeManager.PostponedLicenseDisabledDispatcher() {
			public void licenseDisabled(LicenseDisabledEvent evt) {
				super.licenseDisabled(evt);
				String message = evt.getMessage();
				if (message == null)
					message = TextFactory.getText("WpiUtils.license_disabled", new Object[] {evt.getPrivilegeSet().getSerial()});
				Debug.log.out(message);
			}
		});
		Thread t = new Thread(ThreadUtils.getWpiUtilsGroup(), new Runnable() {
			public void run() {
				try {
					LicenseMonitor monitor = ControllerLicenseMonitor.getInstance();
					if (monitor != null) {
						ServerMonitorConfigurationManager.attachLicenseListener(monitor);
						EngineConfigurationManager.attachLicenseListener(monitor);
						manager.announce(monitor);
					} else {
						Debug.log.out("HeadlessController - ControllerLicenseMonitor.getInstance() returned null");
					}
					DemoConflictMonitor.setup();
				} catch (Exception ex) {
					Debug.log.out("HeadlessController - license broadcast failed", ex);
					manager.licenseAnnouncementFailed(ex);
				}
			}
		}, "License Listener Initializer");
		t.setDaemon(true);
		t.start();
	}

	// settings [KEY [VALUE]]
	static int settings(String[] args) throws Exception {
		SystemProperties props = SystemProperties.getInstance();
		if (args.length == 0) {
			for (String key : new TreeSet<String>(props.stringPropertyNames()))
				out.println(key + "=" + props.getProperty(key));
		} else if (args.length == 1) {
			String value = props.getProperty(args[0]);
			if (value == null) {
				out.println(args[0] + " is not set");
				return 1;
			}
			out.println(value);
		} else {
			props.setProperty(args[0], args[1]);
			props.initializeMulticastProperties();
			props.save();
			out.println(args[0] + "=" + args[1]);
		}
		return 0;
	}

	// repo create FILE | repo list FILE
	static int repo(String[] args) throws Exception {
		if (args.length != 2) {
			usage();
			return 2;
		}
		File file = new File(args[1]);
		if (args[0].equals("create")) {
			WptRepository repository = WptRepository.createNewRepository(file);
			repository.save();
			out.println("created " + file);
			return 0;
		}
		if (!args[0].equals("list")) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(file);
		out.println("testcases:");
		for (Object item : repository.getTestcaseList())
			out.println("  " + item);
		out.println("real-browser testcases:");
		for (Object item : repository.getBrowserTestcaseList())
			out.println("  " + item);
		out.println("load profiles:");
		for (Object item : repository.getProfileList())
			out.println("  " + item);
		out.println("datasets:");
		for (Object item : repository.getDatasetList())
			out.println("  " + item);
		out.println("results:");
		for (Object item : repository.getTestResultList())
			out.println("  " + item);
		return 0;
	}

	// support EMAIL SUBJECT TEXT [FILE...]
	static int support(String[] args) throws Exception {
		if (args.length < 3) {
			usage();
			return 2;
		}
		SupportQuestion question = new SupportQuestion(PrivilegeManager.getInstance().getActiveSupportStatus().getForm(), args[0]);
		question.setTitle(args[1]).setDescription(args[2]);
		MimeDatabase mime = MimeDatabase.getExtensiveDatabase();
		for (int i = 3; i < args.length; i++) {
			File file = new File(args[i]);
			String name = file.getName();
			String type = mime.getMimeTypeForExtension(name.substring(name.lastIndexOf('.') + 1));
			question.attachFile(name, name, file, type == null ? "application/octet-stream" : type);
		}
		out.println("sending to " + SystemProperties.getInstance().getSupportRequestFormHOST());
		try {
			HttpResponse response = question.send().get();
			out.println(response.getStatusLine());
			return response.getStatusLine().getStatusCode() / 100 == 2 ? 0 : 1;
		} catch (ExecutionException ex) {
			out.println("support desk not reached: " + ex.getCause());
			return 1;
		}
	}

	/**
	 * Opens an existing repository file for the commands that read or change one.
	 */
	static WptRepository openRepository(File file) throws Exception {
		return WptRepository.openExistingRepository(file, null);
	}
}
