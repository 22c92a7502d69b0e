/*
 * Runs one controller task from the command line, without the user interface. main looks the first
 * argument up in the COMMANDS table and calls start to set up locations, logging, settings and
 * licence listeners. It then passes the remaining arguments to that command's static method and
 * exits with the status it returns. Every command prints to the shared out stream, and most of
 * them open a repository file with openRepository, work on it through the application's own
 * classes and close it. Statuses follow one rule: 0 for success, 1 for a failure, 2 for bad
 * arguments, and a negative value leaves the program running, as serve does.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.controller.engines.RemoteEngineConfiguration;
import com.aldelix.trainer.controller.engines.mock_provider.MockCloudAccountConfiguration;
import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LPValidation;
import com.aldelix.trainer.model.LPValidationState;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ILoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.Duration;
import com.dalvinia.net.hostname.HostPort;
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
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.baseline.BandwidthAnalysisModel;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.export.ReportExporter;
import com.dalvinia.report.loadtest2.LoadtestReport2;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineStateManager;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConfiguration;
import com.aldelix.trainer.controller.engines.amazon.AmazonRegion;
import com.aldelix.trainer.controller.engines.amazon.Ec2Controller;
import com.aldelix.trainer.controller.engines.azure.AzureConfiguration;
import com.aldelix.trainer.controller.engines.azure.AzureMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.azure.AzureRegion;
import com.aldelix.trainer.controller.engines.azure.AzureUserDataEngines;
import com.aldelix.trainer.model.engines.CloudEngineAssignmentRule;
import com.aldelix.trainer.model.engines.CloudEngineConfigurationValidator;
import com.aldelix.trainer.model.engines.EngineAssignmentConfiguration;
import com.aldelix.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.aldelix.trainer.model.engines.EngineAssignmentRuleResult;
import com.aldelix.trainer.model.engines.EngineConfigurationApplicator;
import com.aldelix.trainer.model.engines.EngineConfigurationResult;
import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.S3Operations;
import com.dalvinia.cloud.services.S3UploadService;
import com.dalvinia.commandline.S3FileUploaderV2;
import com.dalvinia.commandline.S3FolderUploaderV2;
import com.dalvinia.servers.CloudWatchMonitorService;
import com.dalvinia.servers.CloudWatchMonitorServiceHolder;
import com.dalvinia.servers.CloudWatchTagRuleServerMonitorConfiguration;
import com.dalvinia.servers.RDSServerMonitorConfiguration;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.aws.CloudWatchMonitorServiceImpl;
import com.dalvinia.trainer.model.TestcaseType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseMonitor;

import org.apache.http.HttpResponse;
import com.aldelix.browser.Browser;
import com.aldelix.browser.Chrome;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorderListener;
import com.peltanor.wptwebservice.DashboardHandler;
import com.peltanor.wptwebservice.WebServiceHub;
import java.util.concurrent.CountDownLatch;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserLaunchContext;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.browser.Mozilla;
import com.aldelix.trainer.command.ProxifyTestcaseCommand;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.aldelix.trainer.model.PlaybackError;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.proxy.ManualProxyCalculator;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.Assignment;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentMap;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentMapper;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.TransactionCursor;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.dalvinia.trainer.playback.fields.asm2.ValueIdentityCandidate;
import com.dalvinia.trainer.playback.fields.asm2.ValueIdentityCorrelator;
import com.dalvinia.trainer.playback.fields.asm2.ValueIdentityResult;
import com.dalvinia.trainer.playback.fields.asm2.ValueUniquenessScorer;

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
		/**
		 * The usual statuses are 0 on success, 1 on failure and 2 on bad arguments; a negative
		 * status makes main return without calling System.exit, and whatever is thrown here is
		 * turned into a status by run.
		 */
		int run(String[] args) throws Exception;
	}

	/**
	 * A LinkedHashMap keeps the commands in registration order, and usage follows that order when
	 * it prints the USAGE text stored under the same keys.
	 */
	private static final Map<String, Command> COMMANDS = new LinkedHashMap<String, Command>();
	private static final Map<String, String> USAGE = new LinkedHashMap<String, String>();

	static {
		// Each entry registers a name, its usage text and the method that serves it; a new command
		// takes one more add line here and a static method of the Command shape.
		add("settings", "[KEY [VALUE]]   print the settings, one setting, or store one", HeadlessController::settings);
		add("repo", "create FILE | list FILE   create a repository, or list what it holds", HeadlessController::repo);
		add("support", "EMAIL SUBJECT TEXT [FILE...]   send a support question with attached files to the support desk", HeadlessController::support);
		add("validate", "REPO TESTCASE --users N --duration D   validate a load profile for the testcase", HeadlessController::validate);
		add("loadtest", "REPO TESTCASE --users N --duration D [--engines local|mock:N|HOST[:PORT]]   run a load test and store its result", HeadlessController::loadtest);
		add("license", "[import FILE]   print the mode, privileges and user limits, or import a licence file", HeadlessController::license);
		add("engines", "add HOST[:PORT]   connect to a load engine program on another machine", HeadlessController::engines);
		add("report", "REPO RESULT OUTDIR   write the HTML report of a load test result to OUTDIR/index.html", HeadlessController::report);
		add("baseline", "REPO TESTCASE [USERS]   print the bandwidth a load test of the testcase needs at each user level", HeadlessController::baseline);
		add("cloud", "accounts | add amazon NAME KEY SECRET REGION KEYPAIR [VPC [SUBNET]] | add azure NAME TENANT CLIENT SECRET SUBSCRIPTION REGION | add mock NAME | delete ACCOUNT | recipes ACCOUNT | validate ACCOUNT N | launch ACCOUNT N | engines | terminate | browse ACCOUNT   cloud accounts and engines", HeadlessController::cloud);
		add("monitor", "add HOST[:PORT] | list | cloudwatch ACCOUNT TERM | rds ACCOUNT REGION DB NAME   add a remote-agent, CloudWatch tag-rule or RDS server monitor, or list them", HeadlessController::monitor);
		add("upload", "FILE|FOLDER BUCKET KEY   upload a file or a folder to S3 with the first Amazon account", HeadlessController::upload);
		add("serve", "   start the web controller service (dashboard and browser events) on the UI port; runs until stopped", HeadlessController::serve);
		add("record-browser", "REPO NAME URL   record a real-browser testcase in Chromium from URL; Enter ends it", HeadlessController::recordBrowser);
		add("replay", "REPO TESTCASE   replay a testcase once and print what happened", HeadlessController::replay);
		add("record", "REPO NAME [PORT]   record an HTTP testcase through the recording proxy; Enter ends it", HeadlessController::record);
		add("browsers", "[add firefox NAME EXECUTABLE PROFILE | add chrome NAME EXECUTABLE | proxy NAME HOST:PORT [HOST:SSLPORT] | restore NAME | open NAME URL]   list the browsers; add one; point one at the recording proxy, or restore its settings; open a recording window", HeadlessController::browsers);
		add("proxify", "REPO TESTCASE HOST:PORT|direct   rewrite the requests of a testcase for playback through a proxy, or without one", HeadlessController::proxify);
		add("configure", "REPO TESTCASE   find the dynamic fields of a testcase, configure how they get their values, and store it", HeadlessController::configure);
		add("trace", "REPO TESTCASE   after a failed replay, rank the recorded sources of each value the failing requests sent", HeadlessController::trace);
	}

	/**
	 * The command and its usage go in under the same name, so COMMANDS and USAGE always hold the
	 * same keys; a second add with a name already used replaces both entries.
	 */
	private static void add(String name, String usage, Command command) {
		COMMANDS.put(name, command);
		USAGE.put(name, usage);
	}

	/**
	 * All commands print to this stream, while usage goes to System.err; it is static and not
	 * final, so it can be pointed elsewhere before a command runs.
	 */
	static PrintStream out = System.out;

	public static void main(String[] args) throws Exception {
		// A missing or unknown command name ends at once with status 2, before start, so nothing
		// is set up or logged for it.
		Command command = args.length == 0 ? null : COMMANDS.get(args[0]);
		if (command == null) {
			usage();
			System.exit(2);
		}
		// Setup comes before the command, because the commands use the locations, logger and
		// settings it prepares.
		start();
		// Arrays.copyOfRange drops the command name, so args[0] inside a command is its own first
		// argument: for "repo list x.wpt" the repo method sees {list, x.wpt}.
		int status = run(args[0], command, Arrays.copyOfRange(args, 1, args.length));
		// A negative status skips System.exit; serve returns -1, so the program goes on with the
		// threads it started after main returns.
		if (status >= 0)
			System.exit(status);
	}

	/**
	 * Runs the command. What it throws is logged in the diagnostic log and said in one line.
	 *
	 * @return the command's status; 2 for a bad argument and 1 for another failure
	 */
	static int run(String name, Command command, String[] args) {
		try {
			return command.run(args);
		} catch (Exception e) {
			Debug.log.out("HeadlessController - " + name + " failed", e);
			// An exception without a message is printed through its toString, which at least names
			// its class.
			out.println(name + " failed: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
			// NumberFormatException and the exception thrown by parseDuration are both
			// IllegalArgumentExceptions, so "--users ten" or "--duration 1.5h" gives status 2,
			// while any other exception gives 1.
			return e instanceof IllegalArgumentException ? 2 : 1;
		}
	}

	private static void usage() {
		// The usage lines go to standard error, not to out.
		System.err.println("usage: HeadlessController COMMAND ARGS...");
		for (Map.Entry<String, String> entry : USAGE.entrySet())
			System.err.println("  " + entry.getKey() + " " + entry.getValue());
	}

	/**
	 * Sets the locations, the diagnostic log, the settings and the licence listeners up, as the
	 * plug-in start does.
	 */
	static void start() {
		// Each location comes from its Java system property when that is set; otherwise the config
		// folder lies under the working directory, the preferences folder is the default one, and
		// the workspace folder lies under the user's home.
		SystemProperties.setConfigFileLocation(System.getProperty("ConfigFileLocation", System.getProperty("user.dir") + "/config"));
		SystemProperties.setPreferencesFileLocation(System.getProperty("PreferencesFileLocation", SystemProperties.DEFAULT_PREFERENCES_LOCATION));
		SystemProperties.setWorkspaceLocation(System.getProperty("WorkspaceLocation", System.getProperty("user.home") + "/WebPerformance7"));

		// The preferences folder also holds the diagnostic log and the cloud account logs, so it
		// is created when it is missing.
		File logfolder = new File(SystemProperties.getPreferencesFileLocation());
		if (!logfolder.exists())
			logfolder.mkdirs();
		// The logger is installed before the remaining steps, so what they log through Debug.log
		// reaches the file and the console.
		Debug.setLogger(new FileAndConsoleLogger(logfolder));
		CloudAccounts.initLogFolder(logfolder);

		SystemProperties props = SystemProperties.getInstance();
		// The multicast properties are derived from the loaded settings; the settings command
		// calls this again after storing a value, so the derived values follow the change.
		props.initializeMulticastProperties();
		VmProperties.initialize();
		FeatureFaultLog.checkAndDisableFaults();

		CloudWatchMonitorServiceImpl.register();
		// This is the last step: the thread it starts may still be announcing licences while the
		// command runs.
		initializeLicenseListeners();
	}

	/**
	 * Logs licence cancellations in the diagnostic log, then announces the installed licences and
	 * attaches the licence listeners from a daemon thread, as the plug-in start does.
	 */
	private static void initializeLicenseListeners() {
		final PrivilegeManager manager = PrivilegeManager.getInstance();
		// The dispatcher's own handling runs first through super; the override adds a log line
		// with the event's message or, when the event has none, a text built from the serial of
		// the cancelled licence.
		manager.setLicenseDisabledListener(new PrivilegeManager.PostponedLicenseDisabledDispatcher() {
			public void licenseDisabled(LicenseDisabledEvent evt) {
				super.licenseDisabled(evt);
				String message = evt.getMessage();
				if (message == null)
					message = TextFactory.getText("WpiUtils.license_disabled", new Object[] {evt.getPrivilegeSet().getSerial()});
				Debug.log.out(message);
			}
		});
		// Licences are announced on a thread of their own in the WpiUtils thread group, so start
		// returns without waiting for the announcement.
		Thread t = new Thread(ThreadUtils.getWpiUtilsGroup(), new Runnable() {
			public void run() {
				try {
					LicenseMonitor monitor = ControllerLicenseMonitor.getInstance();
					// A null monitor leaves the listeners unattached and nothing announced, and
					// only a log line reports it; DemoConflictMonitor.setup runs in both cases.
					if (monitor != null) {
						ServerMonitorConfigurationManager.attachLicenseListener(monitor);
						EngineConfigurationManager.attachLicenseListener(monitor);
						manager.announce(monitor);
					} else {
						Debug.log.out("HeadlessController - ControllerLicenseMonitor.getInstance() returned null");
					}
					DemoConflictMonitor.setup();
				} catch (Exception ex) {
					// An exception is logged and also handed to the manager through
					// licenseAnnouncementFailed before the thread ends.
					Debug.log.out("HeadlessController - license broadcast failed", ex);
					manager.licenseAnnouncementFailed(ex);
				}
			}
		}, "License Listener Initializer");
		// A daemon thread does not hold the program open, so a command may finish and exit while
		// the announcement is still going on.
		t.setDaemon(true);
		t.start();
	}

	// settings [KEY [VALUE]]
	static int settings(String[] args) throws Exception {
		SystemProperties props = SystemProperties.getInstance();
		// With no arguments every setting is printed as key=value, sorted by key through the
		// TreeSet.
		if (args.length == 0) {
			for (String key : new TreeSet<String>(props.stringPropertyNames()))
				out.println(key + "=" + props.getProperty(key));
		} else if (args.length == 1) {
			// With one argument the key is looked up, and an unset key prints a notice and gives
			// status 1.
			String value = props.getProperty(args[0]);
			if (value == null) {
				out.println(args[0] + " is not set");
				return 1;
			}
			out.println(value);
		} else {
			// Two or more arguments store the first as key and the second as value, derive the
			// multicast properties again and save; any argument past the second is ignored.
			props.setProperty(args[0], args[1]);
			props.initializeMulticastProperties();
			props.save();
			out.println(args[0] + "=" + args[1]);
		}
		return 0;
	}

	// repo create FILE | repo list FILE
	static int repo(String[] args) throws Exception {
		// Both forms take exactly two arguments, so any other count prints the usage and gives
		// status 2.
		if (args.length != 2) {
			usage();
			return 2;
		}
		File file = new File(args[1]);
		if (args[0].equals("create")) {
			// create writes the new repository at once and returns without listing anything.
			WptRepository repository = WptRepository.createNewRepository(file);
			repository.save();
			out.println("created " + file);
			return 0;
		}
		// Any action other than create or list is a usage error.
		if (!args[0].equals("list")) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(file);
		out.println("testcases:");
		// Each HTTP testcase is followed by its pages, printed by printPages, and by the names of
		// its stored replays; the other kinds of entry are printed through their toString.
		for (HTTPTestCase item : repository.getTestcaseList()) {
			out.println("  " + item);
			printPages(item);
			for (HTTPTestCaseReplay replay : item.getReplays())
				out.println("    replay " + replay.getName());
		}
		out.println("real-browser testcases:");
		for (SteppedTestcase item : repository.getBrowserTestcaseList())
			out.println("  " + item.getName());
		out.println("load profiles:");
		for (Object item : repository.getProfileList())
			out.println("  " + item);
		out.println("datasets:");
		for (Object item : repository.getDatasetList())
			out.println("  " + item);
		out.println("results:");
		for (Object item : repository.getTestResultList())
			out.println("  " + item);
		repository.close();
		return 0;
	}

	// support EMAIL SUBJECT TEXT [FILE...]
	static int support(String[] args) throws Exception {
		// An email, a subject and a text are required; every further argument is a file to attach.
		if (args.length < 3) {
			usage();
			return 2;
		}
		// The question is built on the form of the active support status together with the given
		// email.
		SupportQuestion question = new SupportQuestion(PrivilegeManager.getInstance().getActiveSupportStatus().getForm(), args[0]);
		question.setTitle(args[1]).setDescription(args[2]);
		MimeDatabase mime = MimeDatabase.getExtensiveDatabase();
		for (int i = 3; i < args.length; i++) {
			File file = new File(args[i]);
			String name = file.getName();
			// The MIME type comes from the text after the last dot of the file name; a name
			// without a dot uses the whole name, because lastIndexOf gives -1 and the substring
			// starts at 0, and an unknown type falls back to application/octet-stream.
			String type = mime.getMimeTypeForExtension(name.substring(name.lastIndexOf('.') + 1));
			question.attachFile(name, name, file, type == null ? "application/octet-stream" : type);
		}
		out.println("sending to " + SystemProperties.getInstance().getSupportRequestFormHOST());
		try {
			// send returns a future, and get blocks until the answer arrives, so the status below
			// reflects the real response.
			HttpResponse response = question.send().get();
			out.println(response.getStatusLine());
			// Integer division by 100 gives the status class: 200 or 204 give 2 and status 0,
			// while 302 gives 3 and 404 gives 4, both status 1.
			return response.getStatusLine().getStatusCode() / 100 == 2 ? 0 : 1;
		} catch (ExecutionException ex) {
			// A failure inside the future arrives as an ExecutionException; its cause is printed
			// and gives status 1.
			out.println("support question not sent: " + ex.getCause());
			return 1;
		}
	}

	// validate REPO TESTCASE --users N --duration D
	static int validate(String[] args) throws Exception {
		// The repository and testcase come first by position; the options may follow in any order,
		// because option searches the whole array.
		if (args.length < 2) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		try {
			// A null profile means the testcase is missing, which findTestCase has already
			// printed; it is reported as status 2.
			LoadProfile profile = loadProfile(repository, args);
			if (profile == null)
				return 2;
			// The users the profile is estimated to need are shown next to the licensed limit,
			// before the validation result.
			out.println("users: " + profile.getEstimatedMaxUsers() + " (licensed: " + PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers() + ")");
			// printValidation returns the state it printed, so the state's runnable flag decides
			// between status 0 and 1.
			return printValidation(new LPValidation().validate(profile)).isRunnable() ? 0 : 1;
		} finally {
			repository.close();
		}
	}

	// loadtest REPO TESTCASE --users N --duration D [--engines local|mock:N|HOST[:PORT]]
	static int loadtest(String[] args) throws Exception {
		if (args.length < 2) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		try {
			return loadtest(repository, args);
		} finally {
			// The repository is closed in finally, whether the test ran, was refused or threw.
			repository.close();
		}
	}

	private static int loadtest(WptRepository repository, String[] args) throws Exception {
		LoadProfile profile = loadProfile(repository, args);
		if (profile == null)
			return 2;
		// A profile that is not runnable is refused after its reasons are printed, before any
		// engine is touched.
		if (!printValidation(new LPValidation().validate(profile)).isRunnable()) {
			out.println("refused: the load profile is not runnable");
			return 1;
		}
		// Without --engines the test runs on the local engine.
		String engines = option(args, "--engines", "local");
		// Every configured engine is disabled first, so only the engines chosen below take part in
		// this test.
		for (EngineConfiguration engine : EngineConfigurationManager.INSTANCE.getConfigurations())
			engine.disable();
		if (engines.startsWith("mock:")) {
			// The count is the text after the five characters of "mock:", so "mock:3" launches
			// three engines of the mock cloud account; a count that is not a number ends the
			// command with status 2 through run.
			int count = Integer.parseInt(engines.substring(5));
			for (CloudEngineConfiguration engine : new MockCloudAccountConfiguration().createCloudEngineLauncher(null, count, null).launchEngines(true)) {
				// the engine manager enables a running cloud engine on its own, then configures it
				for (int wait = 0; (!engine.isEnabled() || engine.isAutomaticConnectionPending()) && wait < 600; wait++)
					Thread.sleep(100);
				// Each engine gets at most 600 rounds of 100 ms, one minute, to be enabled and to
				// finish its automatic connection; its status is printed whether or not it got
				// there.
				out.println("engine " + engine.getEngineName() + ": " + engine.getStatusDescription());
			}
		} else if (!enableEngine(engines.equals("local") ? LocalEngineConfiguration.INSTANCE : remoteEngine(engines))) {
			// A local engine, or a HOST[:PORT] engine, that refuses to be enabled stops the
			// command with status 1 before any test is set up.
			return 1;
		}

		// setLoadtest hands the new result and the repository to the shared controller, and start
		// then runs the test with them.
		LoadtestResult result = new LoadtestResult(profile, repository, profile.getMetricCollectionConfig());
		final LoadtestController controller = LoadtestController.getInstance();
		controller.setLoadtest(result, repository);
		out.println("load test " + result.getName() + ": " + option(args, "--users", "") + " users for " + profile.getTestDurationConfiguration() + ", user limit " + controller.getUserLimit());
		// One-element arrays let the anonymous listener change state held by this method: failed
		// records an error event, and shown holds the last printed phase and tens digit of the
		// percentage.
		final boolean[] failed = new boolean[1];
		final int[] shown = {-1, -1};
		iProcessListener progress = new iProcessListener() {
			public void processEvent(ProcessEvent event) {
				// Events of type 3, the error phase in PHASES, mark the test as failed; the result
				// is still stored, but the status becomes 1.
				if (event.getType() == 3)
					failed[0] = true;
				// Events without a message are printed only when the phase or the tens digit of
				// the percentage changes: after "running 35%", a "running 38%" is dropped and
				// "running 41%" is printed.
				if (event.getMessage() == null && event.getType() == shown[0] && event.getPercentDone() / 10 == shown[1])
					return;
				shown[0] = event.getType();
				shown[1] = event.getPercentDone() / 10;
				// A message is printed as given; without one, the running phase (type 1) shows the
				// controller's active user count, and the other phases print nothing after the
				// tag.
				String message = event.getMessage() != null ? event.getMessage() : event.getType() == 1 ? controller.getActiveUsers() + " users" : "";
				out.println("[" + PHASES[event.getType()] + " " + event.getPercentDone() + "%] " + message);
			}
		};
		controller.addProcessListener(progress);
		controller.start();
		// The controller is polled every 200 ms, and the wait ends only when its status is back at
		// IDLE and it is no longer active.
		while (controller.getStatus() != LoadtestController.IDLE || controller.isActive())
			Thread.sleep(200);
		// The listener is removed once the test is over, so events that come later are not
		// printed.
		controller.removeProcessListener(progress);

		MetricSetDefinition summary = result.getDefinition().getTestSummaryDefinition();
		IMetricSet samples = result.getMetricSetMap().getSet(summary.getSetId());
		long users = 0, pages = 0, hits = 0, errors = 0;
		// Completed pages are summed over all samples, while users, hits and errors take the
		// largest value of any sample; a metric that is missing counts as 0 through metric.
		for (ISample sample : samples.getSampleList()) {
			users = Math.max(users, metric(sample, summary, PredefinedMetricDefinition.TOTAL_USERS));
			pages += metric(sample, summary, PredefinedMetricDefinition.PAGES_COMPLETED);
			hits = Math.max(hits, metric(sample, summary, PredefinedMetricDefinition.HITS));
			errors = Math.max(errors, metric(sample, summary, PredefinedMetricDefinition.TOTAL_ERRORS));
		}
		out.println("summary: " + samples.getNumberSamples() + " samples, users " + users + ", pages " + pages + ", hits " + hits + ", errors " + errors);
		// Only the last sample of each engine is read; an engine without a metric set prints
		// zeros, because metric treats a null sample as 0.
		for (EngineMetricSetDefinition engine : result.getDefinition().getEngineDefinition().getEngineList()) {
			IMetricSet engine_samples = result.getMetricSetMap().getSet(engine.getSetId());
			ISample sample = engine_samples == null ? null : engine_samples.getLastSample();
			out.println("engine " + engine + ": cpu " + metric(sample, engine, PredefinedMetricDefinition.CPU_PCT) + "%, memory " + metric(sample, engine, PredefinedMetricDefinition.MEMORY_PCT)
					+ "%, disk " + metric(sample, engine, PredefinedMetricDefinition.DISK_PCT_IOTIME) + "%, capacity " + metric(sample, engine, PredefinedMetricDefinition.ENGINE_TOTAL_CAP));
		}

		// The result is added and saved even when the test failed, so a failed run can still be
		// reported.
		repository.addLoadtestResult(result);
		repository.save();
		out.println("stored result " + result.getName() + " in " + args[0]);
		return failed[0] ? 1 : 0;
	}

	/**
	 * The progress listener prints these names for the event types, indexed by type: 0 preparing,
	 * 1 running, 2 stopping, 3 error.
	 */
	private static final String[] PHASES = {"preparing", "running", "stopping", "error"};

	// one number of a sample, 0 where the sample or the metric is missing
	private static long metric(ISample sample, MetricSetDefinition definition, PredefinedMetricDefinition metric) {
		// findDefinitionIndex gives -1 when the set does not define the metric; that case, a null
		// sample, or a value that is not a Number all give 0.
		int index = definition.findDefinitionIndex(metric);
		Object value = sample == null || index < 0 ? null : sample.getMetric(index);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	/**
	 * Builds a one-entry load profile for the named testcase from the --users and --duration
	 * options: the users start at once and stay for the duration.
	 */
	private static LoadProfile loadProfile(WptRepository repository, String[] args) {
		HTTPTestCase testcase = findTestCase(repository, args);
		if (testcase == null)
			return null;
		// The duration defaults to one minute and the user count to one; both options are parsed
		// here, so a bad value throws out of the command.
		Duration duration = parseDuration(option(args, "--duration", "1m"));
		LoadProfile profile = new LoadProfile(testcase.getName());
		profile.add(new LoadProfileEntry(testcase));
		profile.setTestDurationConfiguration(new FixedDurationConfiguration(duration));
		// The plan starts all users at once with no ramp and lasts for the fixed duration:
		// "--users 10 --duration 5m" starts ten users that stay for 300000 ms.
		LegacyTestPlan plan = new LegacyTestPlan();
		plan.setInitialVUs(Long.parseLong(option(args, "--users", "1")));
		plan.setRampVUs(0);
		plan.setLoadtestMilliseconds(duration.toMilliSeconds());
		profile.setTestPlan(plan);
		// prepareForTest comes last, after the entry, the duration and the plan are in place.
		profile.prepareForTest();
		return profile;
	}

	/**
	 * Prints the reasons and warnings of a validation.
	 */
	private static LPValidationState printValidation(LPValidationState state) {
		// Every reason of each of the three kinds is tested in declaration order, so the lines
		// come out grouped: not runnable, then unlicensed, then warnings.
		for (LPValidationState.NonRunnableProfileReason reason : LPValidationState.NonRunnableProfileReason.values())
			if (state.contains(reason))
				out.println("not runnable: " + reason);
		for (LPValidationState.UnlicensedReason reason : LPValidationState.UnlicensedReason.values())
			if (state.contains(reason))
				out.println("unlicensed: " + reason);
		for (LPValidationState.Warnings reason : LPValidationState.Warnings.values())
			if (state.contains(reason))
				out.println("warning: " + reason);
		out.println("valid: " + state.isValid() + ", runnable: " + state.isRunnable());
		return state;
	}

	// "30s", "5m", "1h", "500ms"; a bare number is seconds
	private static Duration parseDuration(String text) {
		// The whole text must match: a number with an optional unit. The alternation tries m
		// before min, but matches() backtracks, so "5min" is still read as five minutes.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)(ms|s|m|min|h)?").matcher(text);
		if (!m.matches())
			throw new IllegalArgumentException("not a duration: " + text);
		// No unit means seconds, so "90" is ninety seconds.
		String unit = m.group(2) == null ? "s" : m.group(2);
		// Any unit other than ms, s and h, that is m or min, is read as minutes.
		Duration.Unit units = unit.equals("ms") ? Duration.Unit.MILLISECONDS : unit.equals("s") ? Duration.Unit.SECONDS : unit.equals("h") ? Duration.Unit.HOURS : Duration.Unit.MINUTES;
		return new Duration(Long.parseLong(m.group(1)), units);
	}

	private static String option(String[] args, String name, String otherwise) {
		// A flag is only read when a value follows it, so a flag in last place falls back to the
		// default; with {repo, tc, --users, 10} the value for --users is 10, and the first
		// occurrence of a flag wins.
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals(name))
				return args[i + 1];
		return otherwise;
	}

	// engines add HOST[:PORT]
	static int engines(String[] args) throws Exception {
		// Only the form "engines add HOST[:PORT]" is accepted.
		if (args.length != 2 || !args[0].equals("add")) {
			usage();
			return 2;
		}
		// The status is 1 when the engine refuses to be enabled.
		return enableEngine(remoteEngine(args[1])) ? 0 : 1;
	}

	// HOST[:PORT], the port of the engine's RMI registry (RmiRegistryPort when left out)
	private static EngineConfiguration remoteEngine(String address) throws Exception {
		// The last colon splits host from port. With no colon, or with an address ending in "]" as
		// a bracketed IPv6 address like [::1] does, the RMI registry port from the settings is
		// used; "[::1]:2000" gives host [::1] and port 2000.
		int colon = address.lastIndexOf(':');
		if (colon < 0 || address.endsWith("]"))
			return new RemoteEngineConfiguration(new HostPort(address, SystemProperties.getInstance().getRmiRegistryPort()));
		// A port that is not a number throws NumberFormatException, which run reports as status 2.
		return new RemoteEngineConfiguration(new HostPort(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))));
	}

	/**
	 * Adds the engine to the engines that take part in load tests and connects to it.
	 */
	private static boolean enableEngine(EngineConfiguration engine) {
		// The configuration is added before it is enabled, and it stays with the manager even when
		// enable throws.
		EngineConfigurationManager.INSTANCE.addConfiguration(engine);
		try {
			engine.enable();
		} catch (Exception ex) {
			// An exception from enable is printed with its message and gives false, instead of
			// ending the command.
			out.println("engine " + engine.getEngineName() + " refused: " + ex.getMessage());
			return false;
		}
		out.println("engine " + engine.getEngineName() + ": " + engine.getStatusDescription());
		return true;
	}

	// license [import FILE]
	static int license(String[] args) throws Exception {
		PrivilegeManager manager = PrivilegeManager.getInstance();
		// Only "import FILE" or no argument is accepted; after an import, the licence state is
		// printed just as it is without one.
		if (args.length == 2 && args[0].equals("import")) {
			try {
				// Each licence found in the file is printed by its serial.
				for (PrivilegeSet set : PrivilegeManager.importPrivilegeSet(manager, new File(args[1])))
					out.println("imported licence " + set.getSerial());
			} catch (com.dalvinia.privilege.LicenseException ex) {
				// A licence the manager refuses, or a file that cannot be read, prints the reason
				// and gives status 1 without printing the licence state.
				out.println("licence refused: " + ex.getMessage());
				return 1;
			} catch (java.io.IOException ex) {
				out.println("unable to read the licence file: " + ex);
				return 1;
			}
		} else if (args.length != 0) {
			usage();
			return 2;
		}
		// The rest prints the licensed mode, the licence, the user limits and which extra features
		// the licence allows.
		ILoadTestPrivileges privileges = manager.getLoadTestPrivileges();
		out.println("mode: " + ApplicationMode.getInstance().getBestLicensedMode());
		out.println("licence: " + privileges.getLicenseName() + " (" + manager.getLicenseSummaryTypeDescription() + ", " + manager.getNumberPrivilegeSets() + " licence(s) installed)");
		out.println("tier: " + AccountTierService.getTierDescription());
		out.println("virtual users: " + privileges.getMaxUsers() + " (tier limit " + AccountTierService.getConcurrentUserLimit() + ")");
		out.println("server monitoring: " + privileges.hasServerMonitoringSupport());
		out.println("real browsers: " + privileges.hasRealBrowserSupport());
		out.println("dynatrace: " + privileges.hasDynatraceSupport());
		out.println("remote and cloud engines: " + manager.checkRemoteEnginePrivileges().isAllowed());
		return 0;
	}

	// report REPO RESULT OUTDIR
	static int report(String[] args) throws Exception {
		// The arguments are exactly the repository, the result name and the output folder.
		if (args.length != 3) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		try {
			// The result is looked up by name; a missing one prints a notice and gives status 1.
			LoadtestResult result = repository.getTestResult(args[1]);
			if (result == null) {
				out.println("no result " + args[1] + " in " + args[0]);
				return 1;
			}
			// The report's analysis supplies the summary line; the exporter writes the report into
			// the output folder and returns where it wrote it, and that is printed.
			LoadtestReport2 report = new LoadtestReport2(result);
			LoadtestAnalysisFacade analysis = report.getAnalysis();
			out.println(result.getName() + ": max users " + analysis.getMaxUsers() + ", hits " + analysis.getTotalHits() + ", "
					+ analysis.getTotalFailuresLabel() + " " + analysis.getTotalFailures() + ", errors " + analysis.getErrorAnalysis().getNumberErrors());
			out.println("report written to " + new ReportExporter(report).export(new File(args[2])));
			return 0;
		} finally {
			repository.close();
		}
	}

	// baseline REPO TESTCASE [USERS]: the default test plan of a new profile, up to USERS users
	static int baseline(String[] args) throws Exception {
		// The user count is optional, so two or three arguments are accepted.
		if (args.length < 2 || args.length > 3) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		try {
			HTTPTestCase testcase = findTestCase(repository, args);
			if (testcase == null)
				return 1;
			// The profile is built with its default plan; when USERS is given, the plan's maximum
			// user count is set from it, and the cast takes that plan to be a LegacyTestPlan.
			LoadProfile profile = new LoadProfile(testcase.getName(), new LoadProfileEntry(testcase), false);
			if (args.length == 3)
				((LegacyTestPlan) profile.getTestPlan()).setMaximumVUs(Long.parseLong(args[2]));
			// The model analyses the profile with the profile's own analysis settings; in each
			// sample, metric 0 is the user count and metric 1 the outgoing bandwidth, each
			// rendered by its predefined definition.
			BaselineReportModel model = new BaselineReportModel(profile, profile.getAnalysisSettings());
			BandwidthAnalysisModel single = model.getSingleUserAnalysis();
			out.println("one user: " + single.getTotalBandwidth() + (model.isZeroThinkTimeUsed() ? " (no think time)" : ""));
			for (ISample sample : model.getMetricSet().getSampleList())
				out.println(PredefinedMetricDefinition.TOTAL_USERS.render(sample.getMetric(0)) + " users: "
						+ PredefinedMetricDefinition.BANDWIDTH_OUT.render(sample.getMetric(1)));
			// The peak line gives the connection that the largest user level needs.
			BandwidthAnalysisModel peak = model.getPeakUserAnalysis();
			out.println("peak " + peak.getTotalUsers() + " users need " + peak.getTotalBandwidth() + ": " + peak.getRequiredConnection());
			return 0;
		} finally {
			repository.close();
		}
	}

	// cloud accounts | add amazon NAME KEY SECRET REGION KEYPAIR [VPC [SUBNET]] | add azure NAME TENANT CLIENT SECRET
	//   SUBSCRIPTION REGION | add mock NAME | delete ACCOUNT | recipes ACCOUNT | validate ACCOUNT N | launch ACCOUNT N
	//   | engines | terminate | browse ACCOUNT
	static int cloud(String[] args) throws Exception {
		// accounts, add, engines and terminate need no account; every other action names an
		// account in args[1], by internal id or by name.
		String action = args.length == 0 ? "" : args[0];
		if (action.equals("accounts")) {
			for (CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations())
				out.println(account.getInternalId() + "  " + account.getAccountTypeIdentifier() + "  " + account.getDisplayName());
			return 0;
		}
		if (action.equals("add"))
			return cloudAdd(args);
		if (action.equals("engines") || action.equals("terminate"))
			return cloudEngines(action.equals("terminate"));
		// A missing or unknown account prints the usage and gives status 2; an unknown name is
		// also printed.
		CloudAccountConfiguration account = args.length < 2 ? null : findCloudAccount(args[1]);
		if (account == null) {
			if (args.length >= 2)
				out.println("no cloud account " + args[1]);
			usage();
			return 2;
		}
		switch (action) {
		case "delete":
			// deleteConfigurations takes a list, so the one account is wrapped in a modifiable
			// list, and the boolean it returns decides the status.
			boolean deleted = CloudAccountConfiguration.deleteConfigurations(new ArrayList<CloudAccountConfiguration>(Collections.singletonList(account)));
			out.println((deleted ? "deleted " : "unable to delete ") + account.getDisplayName());
			return deleted ? 0 : 1;
		case "recipes":
			// Azure accounts list the user-data engines known to the program, while other accounts
			// ask their connection for launch recipes.
			Collection<? extends CloudMachineLaunchRecipe> recipes = account instanceof AzureConfiguration
					? AzureUserDataEngines.getAzureUserDataEngines() : account.createConnection().getCloudLaunchRecipes();
			for (CloudMachineLaunchRecipe recipe : recipes) {
				// Azure recipes print their image as publisher:offer:sku:version and their VM
				// size; other recipes print id and instance type, and their user data only when
				// they have any.
				if (recipe instanceof AzureMachineLaunchRecipe) {
					AzureMachineLaunchRecipe azure = (AzureMachineLaunchRecipe) recipe;
					out.println(recipe.getName() + "  " + azure.getImagePublisher() + ":" + azure.getImageOffer() + ":" + azure.getImageSku() + ":" + azure.getImageVersion()
							+ "  " + azure.getVmSize() + "  " + recipe.getTestcaseType() + "  " + recipe.getUserData().getName());
				} else
					out.println(recipe.getName() + "  " + recipe.getId() + "  " + recipe.getInstanceType() + "  " + recipe.getTestcaseType()
							+ (recipe.getUserData() == null ? "" : "  " + recipe.getUserData().getName()));
			}
			return 0;
		case "validate":
		case "launch":
			// Both validate and launch need the engine count as the third argument.
			if (args.length != 3) {
				usage();
				return 2;
			}
			EngineAssignmentConfiguration assignment = new EngineAssignmentConfigurationBuilder()
					.addRule(new CloudEngineAssignmentRule(account.getDatacenter(), Integer.parseInt(args[2]), true)).build();
			EngineAssignmentRuleResult result;
			// validate runs the validator and waits with awaitCompletion before the launches are
			// read; launch applies the configuration at once.
			if (action.equals("validate")) {
				CloudEngineConfigurationValidator validator = new CloudEngineConfigurationValidator(null);
				result = validator.configure(assignment);
				validator.awaitCompletion(null);
			} else
				result = new EngineConfigurationApplicator(null).configure(assignment);
			int status = 0;
			for (EngineConfiguration engine : result.getConfigurations())
				out.println("using " + engine.getEngineName());
			// Each launch future is awaited in turn; a failed one prints its cause's message and
			// sets status 1, and the others are still awaited.
			for (Future<List<EngineConfigurationResult>> launch : result.getLaunches()) {
				try {
					// An outcome without a configuration carries a message, which is printed in
					// its place.
					for (EngineConfigurationResult outcome : launch.get())
						out.println(outcome.getConfiguration() == null ? outcome.getMessage() : "launched " + outcome);
				} catch (ExecutionException e) {
					out.println((action.equals("validate") ? "validation failed: " : "launch failed: ") + e.getCause().getMessage());
					status = 1;
				}
			}
			return status;
		case "browse":
			// browse works only on Amazon accounts, through an Ec2Controller made for the account.
			if (!(account instanceof AmazonConfiguration)) {
				out.println(account.getDisplayName() + " is not an Amazon account");
				return 2;
			}
			return browse(new Ec2Controller((AmazonConfiguration) account));
		default:
			usage();
			return 2;
		}
	}

	private static int cloudAdd(String[] args) throws Exception {
		// The type is read only when a name can follow it, and each type needs its own argument
		// count, "add" included: amazon 7 to 9, azure 8, mock 3.
		String type = args.length < 3 ? "" : args[1];
		CloudAccountConfiguration account;
		if (type.equals("amazon") && args.length >= 7 && args.length <= 9) {
			// For amazon, args[3] and args[4] are the key and secret, args[5] the region and
			// args[6] the key pair; VPC and subnet are set only when they are given.
			AmazonConfiguration amazon = new AmazonConfiguration(args[3], args[4], AmazonRegion.getRegion(args[5]));
			amazon.setSecurityKey(args[6]);
			if (args.length > 7)
				amazon.setVpcId(args[7]);
			if (args.length > 8)
				amazon.setSubnetId(args[8]);
			account = amazon;
		} else if (type.equals("azure") && args.length == 8)
			account = new AzureConfiguration(args[3], args[4], args[5], args[6], AzureRegion.fromId(args[7]));
		else if (type.equals("mock") && args.length == 3)
			account = new MockCloudAccountConfiguration();
		else {
			usage();
			return 2;
		}
		// The name is set on every kind of account after the account is made.
		account.setName(args[2]);
		account.getInternalId();
		// Only this one account is passed to saveConfigurations.
		CloudAccountConfiguration.saveConfigurations(Collections.singletonList(account));
		out.println("added " + account.getInternalId() + "  " + account.getDisplayName());
		return 0;
	}

	/**
	 * @return The saved cloud account with the internal ID or name, or null.
	 */
	static CloudAccountConfiguration findCloudAccount(String id_or_name) {
		// The accounts are read from the saved configurations on every call, and the first whose
		// internal id or name equals the text is returned.
		for (CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations())
			if (id_or_name.equals(account.getInternalId()) || id_or_name.equals(account.getName()))
				return account;
		return null;
	}

	/**
	 * Finds the running engines of the saved accounts, prints them and, if asked, terminates them.
	 */
	private static int cloudEngines(boolean terminate) throws Exception {
		// Each future from connectToActiveInstances is awaited before the listing, so the running
		// instances are known when the list is printed.
		CloudEngineStateManager manager = EngineConfigurationManager.INSTANCE.getCloudEngineManager();
		for (Future<?> discovery : manager.connectToActiveInstances())
			discovery.get();
		final int[] status = {0};
		// A termination failure is printed for its account and sets status 1; the listing follows
		// in either case.
		if (terminate)
			manager.terminateActiveCloudInstances(new CloudEngineStateManager.TerminationFailureListener() {
				protected void instanceTerminationFailed(CloudAccountConfiguration account, Exception ex) {
					out.println("unable to terminate the engines of " + account.getName() + ": " + ex.getMessage());
					status[0] = 1;
				}
			});
		int count = 0;
		// Accounts without a datacenter are skipped; every registered engine of the other accounts
		// is printed and counted, with a mark when its termination was requested.
		for (CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations())
			if (account.getDatacenter() != null)
				for (CloudEngineConfiguration engine : manager.getRegisteredConfigurations(account)) {
					out.println(account.getName() + "  " + engine.getEngineName() + "  " + engine.getStatusDescription()
							+ (engine.hasTerminationInitiated() ? "  (termination requested)" : ""));
					count++;
				}
		out.println(count + " cloud engine(s)");
		return status[0];
	}

	/**
	 * Prints what the account holds in its region: VPCs and their subnets, security groups, key pairs, load engine
	 * images and free Elastic IPs.
	 */
	private static int browse(Ec2Controller ec2) throws Exception {
		// Every describe call returns a future, and get waits for it, so the lists print in this
		// order and the VPC list is complete before subnets are asked for.
		final List<Ec2Operations.VpcInfo> vpcs = new ArrayList<Ec2Operations.VpcInfo>();
		final int[] status = {0};
		ec2.describeVpcs(new Ec2Controller.DescribeVpcsHandler() {
			public void describeVpcsSucceeded(List<Ec2Operations.VpcInfo> found) {
				vpcs.addAll(found);
			}
			public void describeVpcsFailed(Exception exc) {
				// A failed listing prints its reason and sets status 1, and browsing goes on with
				// the next kind.
				browseFailed("VPCs", exc, status);
			}
		}).get();
		for (Ec2Operations.VpcInfo vpc : vpcs) {
			out.println("vpc " + vpc + "  " + vpc.getCidrBlock() + (vpc.isDefault() ? "  default" : ""));
			// Subnets are requested for each VPC and printed under it.
			ec2.describeSubnets(vpc.getVpcId(), new Ec2Controller.DescribeSubnetsHandler() {
				public void describeSubnetsSucceeded(List<Ec2Operations.SubnetInfo> subnets) {
					for (Ec2Operations.SubnetInfo subnet : subnets)
						out.println("  subnet " + subnet);
				}
				public void describeSubnetsFailed(Exception exc) {
					browseFailed("subnets", exc, status);
				}
			}).get();
		}
		ec2.describeSecurityGroups(new Ec2Controller.DescribeSecurityGroupsHandler() {
			public void querySecurityGroupsSucceeded(List<Ec2Operations.SecurityGroupInfo> groups) {
				for (Ec2Operations.SecurityGroupInfo group : groups)
					out.println("security group " + group + "  " + group.getVpcId() + "  " + group.getDescription());
			}
			public void querySecurityGroupsFailed(Exception exc) {
				browseFailed("security groups", exc, status);
			}
		}).get();
		ec2.describeKeys(new Ec2Controller.DescribeKeysHandler() {
			public void describeKeysSucceeded(List<Ec2Operations.KeyPairInfo> keys) {
				for (Ec2Operations.KeyPairInfo key : keys)
					out.println("key pair " + key + "  " + key.getKeyFingerprint());
			}
			public void describeKeysFailed(Exception exc) {
				browseFailed("key pairs", exc, status);
			}
		}).get();
		// The image query covers the default testcase types.
		Ec2Operations.ImageFilter images = Ec2Controller.createDescribeLoadEngineImagesRequest(new HashSet<TestcaseType>(Arrays.asList(TestcaseType.getDefaultTypes())));
		ec2.describeLoadEngineImages(images, new Ec2Controller.DescribeLoadEngineImagesHandler() {
			public void describeLoadEngineImagesSuccessfull(List<AmazonAMICloudMachineLaunchRecipe> recipes) {
				for (AmazonAMICloudMachineLaunchRecipe recipe : recipes)
					out.println("engine image " + recipe + "  " + recipe.getSoftwareVersion() + "  " + recipe.getTestcaseType() + "  " + recipe.getInstanceType());
			}
			public void describeLoadEngineImagesFailed(Exception exc) {
				browseFailed("images", exc, status);
			}
		}).get();
		ec2.describeAvailableElasticIps(new Ec2Controller.DescribeElasticIpsHandler() {
			public void queryElasticIpsSucceeded(List<Ec2Operations.ElasticIpInfo> addresses) {
				for (Ec2Operations.ElasticIpInfo address : addresses)
					out.println("free elastic ip " + address);
			}
			public void queryElasticIpsFailed(Exception exc) {
				browseFailed("Elastic IPs", exc, status);
			}
		}).get();
		return status[0];
	}

	/**
	 * All browse handlers share this method; status is an array so that the anonymous handlers can
	 * change it.
	 */
	private static void browseFailed(String what, Exception exc, int[] status) {
		out.println("unable to list " + what + ": " + exc.getMessage());
		status[0] = 1;
	}

	// monitor cloudwatch ACCOUNT TERM | monitor rds ACCOUNT REGION DB NAME
	static int monitor(String[] args) throws Exception {
		// An empty argument list falls through to the usage.
		String kind = args.length == 0 ? "" : args[0];
		// the manager restores the saved monitors on a thread of its own; a save before it ends would drop them
		ServerMonitorConfigurationManager.INSTANCE.getConfigurations();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("Server Monitor Configuration Restoration"))
				thread.join();
		// add takes exactly one further argument and list none.
		if (kind.equals("add") && args.length == 2)
			return addRemoteAgentMonitor(args[1]);
		if (kind.equals("list") && args.length == 1) {
			for (ServerMonitorConfiguration each : ServerMonitorConfigurationManager.INSTANCE.getConfigurations())
				out.println((each instanceof RemoteAgentServerMonitorConfiguration ? each.toString() : each.getHost()) + " " + each.getServerMonitorType() + (each.isEnabled() ? " enabled" : " disabled"));
			return 0;
		}
		ServerMonitorConfiguration config;
		switch (kind) {
		case "cloudwatch":
			// A wrong argument count leaves config null, which prints the usage.
			config = args.length == 3 ? new CloudWatchTagRuleServerMonitorConfiguration(args[1], args[2]) : null;
			break;
		case "rds":
			config = args.length == 5 ? new RDSServerMonitorConfiguration(args[1], args[2], args[3], args[4]) : null;
			break;
		default:
			config = null;
		}
		if (config == null) {
			usage();
			return 2;
		}
		// args[1] is the account in both forms, and it is passed on for the identity and instance
		// listing.
		return addCloudWatchMonitor(config, args[1]);
	}

	/**
	 * Adds a monitor of the agent at HOST[:PORT] and stores it, then enables it as a load test does: the licence
	 * check decides.
	 */
	private static int addRemoteAgentMonitor(String address) throws Exception {
		// The last colon splits host from port, and without one the agent RMI port from the
		// settings is used: "db1:9000" gives db1 and port 9000.
		int colon = address.lastIndexOf(':');
		String host = colon < 0 ? address : address.substring(0, colon);
		int port = colon < 0 ? SystemProperties.getInstance().getAgentRMIPort() : Integer.parseInt(address.substring(colon + 1));
		ServerMonitorConfigurationManager manager = ServerMonitorConfigurationManager.INSTANCE;
		// The manager supplies the monitor for this host and port, which is then printed as added.
		RemoteAgentServerMonitorConfiguration config = manager.getRemoteAgent(host, port, null);
		out.println("added " + config);
		try {
			return enableInBackground(manager, config, "monitor enabled", "monitor not enabled: ");
		} finally {
			// The configuration and settings are saved in finally, whether enabling worked or
			// threw.
			manager.saveConfiguration();
			SystemProperties.getInstance().save();
		}
	}

	/**
	 * Adds and test-enables a CloudWatch monitor, which checks the account against CloudWatch, then starts it as a
	 * load test does, which the licence check decides.
	 */
	private static int addCloudWatchMonitor(ServerMonitorConfiguration config, String account) throws Exception {
		ServerMonitorConfigurationManager manager = ServerMonitorConfigurationManager.INSTANCE;
		try {
			// An IllegalArgumentException from addConfiguration is taken to mean the manager
			// already holds an equal configuration, and that one is used instead.
			manager.addConfiguration(config);
		} catch (IllegalArgumentException e) {
			config = manager.findExistingConfiguration(config);
		}
		try {
			// The first enable checks the account against CloudWatch; a failure removes the
			// configuration again and gives status 1, so nothing is saved.
			config.enable();
		} catch (Exception e) {
			out.println("unable to enable " + config.getHost() + ": " + e.getMessage());
			manager.removeConfiguration(config);
			return 1;
		}
		// The configuration is saved before the account's identity and instances are listed.
		manager.saveConfiguration();
		SystemProperties.getInstance().save();
		CloudWatchMonitorService service = CloudWatchMonitorServiceHolder.get();
		// describeCredentialsIdentity and discoverInstancesForAccount report what the account's
		// credentials can reach.
		out.println("enabled " + config.getHost() + " (" + service.describeCredentialsIdentity(account) + ")");
		for (CloudWatchMonitorService.InstanceDescriptor instance : service.discoverInstancesForAccount(account))
			out.println("  instance " + instance.getInstanceId() + "  " + instance.getDisplayName() + "  " + instance.getInstanceState());
		// The monitor is disabled again, so that the enable in enableInBackground starts it as a
		// load test does.
		config.disable();
		return enableInBackground(manager, config, "monitor started", "monitor not started: ");
	}

	/**
	 * Enables the monitor as a load test does, inside a background operation of the manager, and says whether it
	 * started.
	 */
	private static int enableInBackground(ServerMonitorConfigurationManager manager, ServerMonitorConfiguration config,
			String started, String failed) {
		// A fresh object serves as the token of this request, and the same token is released in
		// finally whether enable worked or threw.
		Object requestor = new Object();
		manager.requestBackgroundOperation(requestor);
		try {
			config.enable();
			out.println(started);
			return 0;
		} catch (Exception e) {
			out.println(failed + e.getMessage());
			return 1;
		} finally {
			manager.releaseBackgroundOperation(requestor);
		}
	}

	// upload FILE|FOLDER BUCKET KEY
	static int upload(String[] args) throws Exception {
		if (args.length != 3) {
			usage();
			return 2;
		}
		AmazonConfiguration account = null;
		// The first Amazon account in saved order is used; the loop runs to the end but takes no
		// later account.
		for (CloudAccountConfiguration candidate : CloudAccountConfiguration.readConfigurations())
			if (account == null && candidate instanceof AmazonConfiguration)
				account = (AmazonConfiguration) candidate;
		if (account == null) {
			out.println("no Amazon account: add one with cloud add amazon");
			return 1;
		}
		// Only the access key and the secret of that account are used for S3.
		AwsCredentials credentials = new AwsCredentials(account.getAccessKeyId(), account.getSecretKey());
		File source = new File(args[0]);
		S3Operations s3;
		// A folder goes through the folder uploader, which returns each key it wrote; a file goes
		// to the single key given.
		if (source.isDirectory()) {
			S3FolderUploaderV2 uploader = S3UploadService.createFolderUploader(credentials, args[1], args[2], source);
			for (String key : uploader.upload())
				out.println("uploaded " + key);
			s3 = uploader.getS3Operations();
		} else {
			S3FileUploaderV2 uploader = S3UploadService.createFileUploader(credentials, args[1], args[2], source);
			uploader.upload();
			out.println("uploaded " + args[2]);
			s3 = uploader.getS3Operations();
		}
		// Afterwards every object under the key, used as a prefix, is listed through the S3
		// operations of the uploader that was used.
		out.println("objects under s3://" + args[1] + "/" + args[2] + ":");
		for (String key : s3.listObjects(args[1], args[2]))
			out.println("  " + key);
		return 0;
	}

	// serve
	static int serve(String[] args) throws Exception {
		SystemProperties props = SystemProperties.getInstance();
		// The hub listens on the web controller UI port from the settings, and the dashboard is
		// served from the headless controller UI folder.
		WebServiceHub hub = WebServiceHub.start(props.getWebControllerUiPort());
		DashboardHandler.initialize(new File(props.getHeadlessControllerUIFolder()));
		DashboardHandler.register();
		// the recorder receives the browser events that reach /rbi/
		RealBrowserRecorder.getInstance();
		out.println("dashboard: " + DashboardHandler.getDashboardUrl());
		out.println("browser events: http://127.0.0.1:" + hub.getPort() + "/rbi/");
		// -1 makes main skip System.exit, so the program keeps the services it started instead of
		// ending.
		return -1;
	}

	// record-browser REPO NAME URL
	static int recordBrowser(String[] args) throws Exception {
		if (args.length != 3) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		// Chrome is located through the browser specification; when none is found, the repository
		// is closed and the status is 1.
		Browser browser = new BrowserSpecification(BrowserType.Chrome).findSpecifiedBrowser();
		if (browser == null) {
			out.println("no Chrome browser is configured on this system");
			repository.close();
			return 1;
		}
		// Port 0 lets the hub choose its port, which is then read back to build the URL the
		// browser sends its events to.
		WebServiceHub hub = WebServiceHub.start(0);
		RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();
		recorder.setRecorderURL("http://127.0.0.1:" + hub.getPort() + "/rbi/" + RBIMessageType.BrowserEvent.getPath() + "/");
		// the extension source lies beside the config folder, as it does in the plug-in
		Chrome.setupBrowserExtensions(new File(SystemProperties.getConfigFileLocation()).getAbsoluteFile().getParent());
		// Either side can end the wait on this latch: the recorder's stopped event or input on the
		// console.
		final CountDownLatch ended = new CountDownLatch(1);
		recorder.addListener(new RealBrowserRecorderListener() {
			public void started() {
			}

			public void stopped() {
				ended.countDown();
			}
		});
		// The repository, browser and start URL are set before setRecording(true) starts the
		// recording.
		recorder.setRepository(repository);
		recorder.setBrowser(browser);
		recorder.setRecordingStartUrl(args[2]);
		recorder.setRecording(true);
		out.println("recording " + args[2] + " in " + browser.getDescription() + "; press Enter to end");
		Thread input = new Thread(() -> {
			try {
				// read returns on the first byte or at the end of input; an IOException ends the
				// recording as well.
				System.in.read();
			} catch (java.io.IOException e) {
			}
			ended.countDown();
		}, "Recording end");
		input.setDaemon(true);
		input.start();
		// The main thread blocks here until one of the two count-downs happens.
		ended.await();
		// Recording is stopped before the hub is stopped.
		recorder.setRecording(false);
		WebServiceHub.stop();

		// The recorded testcase takes its name from args[1], is added and saved, and is then
		// printed as a tree of steps.
		SteppedTestcase testcase = recorder.getTestcase();
		testcase.setName(args[1]);
		repository.addBrowserTestcase(testcase);
		repository.save();
		repository.close();
		out.println("recorded " + testcase.getName() + ":");
		printSteps(testcase.getChildSteps(), "  ");
		return 0;
	}

	private static void printSteps(java.util.List<Step> steps, String indent) {
		// Each level indents its children by two more spaces, and the recursion ends at steps
		// without children.
		for (Step step : steps) {
			out.println(indent + step.getDescription());
			printSteps(step.getChildSteps(), indent + "  ");
		}
	}

	// replay REPO TESTCASE
	static int replay(String[] args) throws Exception {
		if (args.length != 2) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		// The name is looked up among the browser testcases first; only when none matches and an
		// HTTP testcase has the name does the replay go to replayHttp.
		SteppedTestcase browser_testcase = (SteppedTestcase) repository.getBrowserTestcase(args[1]);
		if (browser_testcase == null && repository.getTestCase(args[1]) != null)
			return replayHttp(repository, repository.getTestCase(args[1]));
		if (browser_testcase == null) {
			out.println("no browser testcase " + args[1] + " in " + args[0]);
			repository.close();
			return 1;
		}
		// replayOnce returns after the replay has stopped, and the cast to
		// SteppedBrowserVirtualUser gives access to the replay of the browser testcase.
		SteppedBrowserVirtualUser user = (SteppedBrowserVirtualUser) replayOnce(repository, browser_testcase);
		// the testcase keeps its last replay, as an HTTP testcase keeps its replays
		browser_testcase.setLastReplay(user.getReplay());
		repository.save();
		repository.close();
		for (BrowserTestcaseEvent event : user.getReplay().getEvents())
			out.println("  " + event);
		// The replay's error count decides the status: none gives 0, any gives 1.
		int errors = user.getReplay().getErrors().size();
		out.println(errors == 0 ? "replay succeeded" : "replay failed with " + errors + " error(s)");
		return errors == 0 ? 0 : 1;
	}

	/**
	 * Plays a testcase once through the Replayer, unattended, and waits until the replay has
	 * stopped.
	 *
	 * @return the virtual user that played it
	 */
	private static IVirtualUser replayOnce(WptRepository repository, ITestcase testcase) throws Exception {
		// The Replayer is one shared instance; its testcase, unattended mode and play mode are set
		// before the listener is added and play is called.
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(repository, testcase);
		replayer.setReplayMode(ReplayMode.UNATTENDED);
		replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
		// A latch is used rather than a flag: if replayStopped fires before await, the count is
		// already 0 and await returns at once.
		final CountDownLatch stopped = new CountDownLatch(1);
		ReplayerListener listener = new ReplayerListener() {
			public void aboutToStartReplay() {
			}

			public void replayStarted() {
			}

			public void replayPaused() {
			}

			public void replayStopped() {
				stopped.countDown();
			}

			public void pageCompleted(Object page) {
			}

			public void isThinking(boolean thinking) {
			}
		};
		// The listener is added before play, so no stop event is missed, and it is removed in
		// finally even when play or await throws.
		replayer.addReplayerListener(listener);
		try {
			replayer.play();
			// The virtual user is taken right after play, before the wait, and returned once the
			// replay has stopped.
			IVirtualUser user = replayer.getVirtualUser();
			stopped.await();
			return user;
		} finally {
			replayer.removeReplayerListener(listener);
		}
	}

	/**
	 * Replays an HTTP testcase once, prints its pages with their status and duration and the
	 * errors, and stores the replay with its result in the testcase.
	 */
	private static int replayHttp(WptRepository repository, HTTPTestCase testcase) throws Exception {
		// The network speed printed is the default replay setting.
		out.println("replaying " + testcase.getName() + " at network speed " + NetworkSpeedSettingManager.getInstance().getReplayDefaultSetting().getName());
		try {
			// A ReplayValidationFailure means the testcase could not be replayed; the repository
			// is closed and the status is 1.
			replayOnce(repository, testcase);
		} catch (ReplayValidationFailure e) {
			repository.close();
			out.println("unable to replay " + testcase.getName() + ": " + e.getMessage());
			return 1;
		}
		// The new replay is read from the shared Replayer and saved with the repository before its
		// result is printed.
		HTTPTestCaseReplay replay = Replayer.getInstance().getReplay();
		repository.save();
		repository.close();

		LoadtestResult result = replay.getResult();
		HTTPTestCase played = replay.getTestcase();
		// Page durations come from the page step sets of the first profile entry, matched to the
		// pages by position.
		List<PageStepMetricSetDefinition> page_sets = result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0).getPageStepMetricDefinitions();
		for (int i = 0; i < testcase.getNumberPages(); i++) {
			WebPage page = testcase.getPage(i);
			String status = "-";
			// The status stays "-" for a page the replay did not reach, for a page with no
			// content, or for one whose page transaction got no response.
			WebPage played_page = i < played.getNumberPages() ? played.getPage(i) : null;
			if (played_page != null && played_page.getCompositeSize() > 0) {
				com.dalvinia.net.http.HttpResponse response = played_page.getTransaction(played_page.findPageTransaction()).getResponse();
				if (response != null)
					status = String.valueOf(response.getStatusLine().getStatusCode());
			}
			// A page beyond the page step sets, or one without samples, reports 0 ms; any other
			// reports the average duration of its set's last sample.
			PageStepMetricSetDefinition page_set = i < page_sets.size() ? page_sets.get(i) : null;
			IMetricSet samples = page_set == null ? null : result.getMetricSetMap().getSet(page_set.getSetId());
			long duration = samples == null ? 0 : metric(samples.getLastSample(), page_set, PredefinedMetricDefinition.AVG_DUR);
			out.println("  " + testcase.getTitle(page) + "  " + page.getURL() + "  " + status + "  " + duration + " ms");
		}
		List<com.aldelix.util.Error> errors = result.getErrors();
		// Playback errors also name the URL where they happened.
		for (com.aldelix.util.Error error : errors)
			out.println("  " + error.getClass().getSimpleName() + (error instanceof PlaybackError ? " at " + ((PlaybackError) error).getURL(result) : "") + ": " + error.getDescription());
		out.println((errors.isEmpty() ? "replay succeeded" : "replay failed with " + errors.size() + " error(s)") + "; stored as " + replay.getName());
		return errors.isEmpty() ? 0 : 1;
	}

	// proxify REPO TESTCASE HOST:PORT|direct
	static int proxify(String[] args) throws Exception {
		if (args.length != 3) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		HTTPTestCase testcase = findTestCase(repository, args);
		if (testcase == null) {
			repository.close();
			return 1;
		}
		// "direct" plays without a proxy; any other value is passed to ManualProxyCalculator as
		// both of its first two arguments.
		iProxyAddressFactory proxy = args[2].equals("direct") ? NoProxyCalculator.INSTANCE : new ManualProxyCalculator(args[2], args[2], null, null);
		// The command rewrites the testcase; the repository is saved and closed before the
		// printout, which only reads the testcase in memory.
		ProxifyTestcaseCommand command = new ProxifyTestcaseCommand(testcase, proxy, repository);
		command.execute();
		repository.save();
		repository.close();
		out.println(command.getChangedTransactionCount() + " request(s) changed for " + proxy + "; the start lines are:");
		// One UserState is shared by the transactions in order, so a variable set for an earlier
		// request keeps its value for later ones unless a later request sets it again.
		UserState state = new UserState();
		DataSourceAssembler assembler = new DataSourceAssembler(state);
		for (HttpTransaction txn : testcase.getTransactions()) {
			// The variables of each request get their recorded values before its start line is
			// assembled, so the printed line shows recorded values wherever variables stand.
			putRecordedValues(new HttpRequestFieldFacade(txn), state);
			assembler.setTransaction(txn);
			out.println("  " + DataSourceAssembler.getValueAsString(assembler, txn.getRequestDataSource().getStartLineSource()).trim());
		}
		return 0;
	}

	// gives each variable that a field reads the field's recorded value; the innermost field that reads it wins
	private static void putRecordedValues(FieldFacade field, UserState state) {
		DataSource<?> source = field.getCurrentSource(false);
		// A field without a current source sets nothing and only its children are visited;
		// ISO-8859-1 turns each character up to 255 into one byte of the same value, and any other
		// character into a question mark.
		if (source != null)
			for (String name : DataSourceAnalyzer.findReferencedUserVariables(source))
				state.setVariable(name, field.getStringValue().getBytes(StandardCharsets.ISO_8859_1));
		// Children are visited after their parent, so a child's value overwrites the parent's
		// value for the same variable.
		for (FieldFacade child : field.getChildren())
			putRecordedValues(child, state);
	}

	// browsers | browsers add firefox NAME EXECUTABLE PROFILE | browsers add chrome NAME EXECUTABLE
	// | browsers proxy NAME HOST:PORT [HOST:SSLPORT] | browsers restore NAME | browsers open NAME URL
	static int browsers(String[] args) throws Exception {
		BrowserConfigurationManager manager = BrowserConfigurationManager.getInstance();
		String action = args.length == 0 ? "" : args[0];
		// With no arguments, each browser is listed with its default and system-default marks.
		if (args.length == 0) {
			for (Browser browser : manager.getBrowsers())
				out.println("  " + browser + (browser.getIsDefault() ? "  default" : "") + (browser.isSystemDefault() ? "  system default" : ""));
			return 0;
		}
		// add chrome takes NAME and EXECUTABLE, and the version is given as "unknown".
		if (action.equals("add") && args.length == 4 && args[1].equals("chrome")) {
			Browser browser = new Chrome(args[2], "unknown", new File(args[3]));
			manager.addBrowser(browser);
			out.println("added " + browser);
			return 0;
		}
		// add firefox takes NAME, EXECUTABLE and PROFILE; the profile path and the prefs file name
		// are set before reinitializeOriginalProxySettings reads the original settings.
		if (action.equals("add") && args.length == 5 && args[1].equals("firefox")) {
			Mozilla browser = new Mozilla(args[2], "unknown", args[3]);
			browser.setProfilePath(args[4]);
			browser.setPrefsFilename(Mozilla.MOZ_PREFS_FILENAME);
			browser.reinitializeOriginalProxySettings();
			manager.addBrowser(browser);
			out.println("added " + browser);
			return 0;
		}
		// The remaining forms are proxy with one or two addresses, restore with a name, and open
		// with a name and a URL.
		boolean valid = action.equals("proxy") && (args.length == 3 || args.length == 4)
				|| action.equals("restore") && args.length == 2 || action.equals("open") && args.length == 3;
		if (!valid) {
			usage();
			return 2;
		}
		// Browsers are found by name, and an unknown one gives status 1.
		Browser browser = manager.getBrowser(args[1]);
		if (browser == null) {
			out.println("no browser " + args[1] + " is configured");
			return 1;
		}
		if (action.equals("open")) {
			// a recording window: Chrome is given the recorder as its proxy server on its command line
			Process process = browser.displayURL(args[2], BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW);
			out.println("opened " + args[2] + " in " + browser.getName() + "; waiting for it to close");
			// waitFor blocks until the browser process ends, and its exit code becomes the
			// command's status.
			int status = process.waitFor();
			out.println(browser.getName() + " closed with status " + status);
			return status;
		}
		if (action.equals("proxy")) {
			// the browser's own settings point at the recorder: HTTP, and HTTPS at the secure port if given; the
			// original settings are read while it does not, and kept until restore
			if (browser.getOriginalProxySettings() == null || browser.getProxySettings() == browser.getOriginalProxySettings())
				browser.reinitializeOriginalProxySettings();
			// When only one address is given, it serves both HTTP and HTTPS.
			BrowserProxySettings settings = new BrowserProxySettings();
			settings.setUseProxy(true);
			settings.setProxy("http", args[2]);
			settings.setProxy("https", args.length == 4 ? args[3] : args[2]);
			browser.setUseSystemSettings(false);
			browser.setProxySettings(settings);
		} else if (browser.getOriginalProxySettings() == null) {
			// restore needs saved original settings; without them it prints a notice and gives
			// status 1.
			out.println(browser.getName() + " has no saved settings to restore");
			return 1;
		} else
			browser.setProxySettings(browser.getOriginalProxySettings());
		// Both proxy and restore end by applying the settings for the external recording window
		// and saving all browsers.
		browser.setCurrentProxySettings(BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW);
		manager.saveBrowsers();
		out.println(browser);
		return 0;
	}

	// record REPO NAME [PORT]
	static int record(String[] args) throws Exception {
		// A PORT argument switches to manual ports, with PORT as the HTTP port and PORT+1 as the
		// secure port, so 8080 gives 8081, while 0 keeps 0 for both.
		if (args.length != 2 && args.length != 3) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		if (args.length == 3) {
			// the secure port follows the HTTP port, as the default ports do
			int port = Integer.parseInt(args[2]);
			SystemProperties props = SystemProperties.getInstance();
			props.setManualConfigurePorts(true);
			props.setPort(port);
			props.setSecurePort(port == 0 ? 0 : port + 1);
		}
		// Recorder.initialize comes after the port settings, so the recorder is set up with them.
		Recorder.initialize();
		Recorder recorder = Recorder.getInstance();
		// Three latches order the ending: ended is counted down by Enter or by the shutdown hook,
		// stopped when the factory reports the testcase completed, and stored in finally once
		// storing is over or has failed.
		final HTTPTestCase[] completed = new HTTPTestCase[1];
		final CountDownLatch ended = new CountDownLatch(1);
		final CountDownLatch stopped = new CountDownLatch(1);
		final CountDownLatch stored = new CountDownLatch(1);
		recorder.addFactoryListener(new TestcaseFactoryListener() {
			public void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase) {
			}

			public void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase) {
				// The completed testcase is passed to the main thread through a one-element array.
				completed[0] = testcase;
				stopped.countDown();
			}
		});
		recorder.setTestcase(new HTTPTestCase(args[1]));
		recorder.setRepository(repository);
		recorder.setRecording(true);
		out.println("recording " + args[1] + " through the proxy on 127.0.0.1 port " + recorder.getHttpPort()
				+ " (HTTP) and port " + recorder.getHttpsPort() + " (HTTPS); press Enter to end");
		// a line on standard input ends the recording; at its end only a signal does
		Thread input = new Thread(() -> {
			try {
				if (new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).readLine() != null)
					ended.countDown();
			} catch (java.io.IOException e) {
			}
		}, "Recording end");
		input.setDaemon(true);
		input.start();
		// The shutdown hook ends the recording on a signal and then waits on stored, so the
		// testcase is stored before the program stops.
		Thread signal = new Thread(() -> {
			ended.countDown();
			try {
				stored.await();
			} catch (InterruptedException e) {
			}
		}, "Recording end on signal");
		Runtime.getRuntime().addShutdownHook(signal);
		try {
			ended.await();
			// setRecording(false) leads to testcaseCompleted, and the thread waits for it on
			// stopped before it stops the recorder and stores the testcase.
			recorder.setRecording(false);
			stopped.await();
			recorder.stop();
			HTTPTestCase testcase = completed[0];
			repository.addTestcase(testcase);
			repository.save();
			repository.close();
			out.println("recorded " + testcase.getName() + ":");
			printPages(testcase);
		} finally {
			// stored is released even when storing throws, so a waiting shutdown hook is not held
			// forever.
			stored.countDown();
			try {
				// On a normal end the hook is removed, so a later signal does not run it.
				Runtime.getRuntime().removeShutdownHook(signal);
			} catch (IllegalStateException e) {
				// ended by a signal: the program is already stopping
			}
		}
		return 0;
	}

	private static void printPages(HTTPTestCase testcase) {
		for (int i = 0; i < testcase.getNumberPages(); i++) {
			WebPage page = testcase.getPage(i);
			// The request count is printed as "1 request" or "N requests".
			int requests = page.getTransactions().size();
			out.println("    " + testcase.getTitle(page) + "  " + page.getURL() + "  (" + requests + (requests == 1 ? " request)" : " requests)"));
		}
	}

	// configure REPO TESTCASE
	static int configure(String[] args) throws Exception {
		if (args.length != 2) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		try {
			HTTPTestCase testcase = findTestCase(repository, args);
			if (testcase == null)
				return 1;
			// findAssignments collects the assignments before assignFields applies them to the
			// testcase; the map is kept to print them afterwards.
			FieldAssignmentMapper mapper = new FieldAssignmentMapper(new FieldAssignmentDetectorContext(), testcase);
			FieldAssignmentMap assignments = mapper.findAssignments();
			mapper.assignFields();
			try {
				// The testcase is then prepared for replay; a ReplayValidationFailure gives status
				// 1 without saving.
				TestcasePreparation.prepareForReplay(testcase);
			} catch (ReplayValidationFailure e) {
				out.println("unable to configure " + testcase.getName() + ": " + e.getMessage());
				return 1;
			}
			int count = 0;
			for (FieldFacade field : assignments.getFields()) {
				Assignment assignment = assignments.getAssignment(field);
				// fields configured otherwise (by hand, by the proxy rewriting) keep their sources
				if (assignment == null || assignments.getConfidence(field) == AssignmentConfidence.ExternallyConfigured)
					continue;
				FieldFacade request = field;
				// The walk up to the root field reaches the request field, whose transaction
				// supplies the request line printed.
				while (request.getParent() != null)
					request = request.getParent();
				// The name comes from FieldFacades.lookupName when it finds one, otherwise from
				// the field's display name.
				String name = FieldFacades.lookupName(field) == null ? field.getDisplayName() : FieldFacades.lookupName(field);
				out.println("  " + ((HttpRequestFieldFacade) request).getTransaction().getRequest().getRequestLine() + "  " + name + " = "
						+ field.getStringValue() + "  <- " + assignments.getConfidence(field) + " " + assignment);
				count++;
			}
			// The repository is saved once, after all assignments are printed, and count is the
			// number of lines printed.
			repository.save();
			out.println("assigned " + count + " field(s) of " + testcase.getName());
			return 0;
		} finally {
			repository.close();
		}
	}

	// trace REPO TESTCASE
	static int trace(String[] args) throws Exception {
		if (args.length != 2) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		try {
			HTTPTestCase testcase = findTestCase(repository, args);
			if (testcase == null)
				return 1;
			HTTPTestCaseReplay replay = null;
			// The loop keeps the last replay, in the order of getReplays, whose result has a
			// serious error.
			for (HTTPTestCaseReplay candidate : testcase.getReplays())
				if (candidate.getResult() != null && candidate.getResult().hasSeriousError())
					replay = candidate;
			if (replay == null) {
				out.println("no failed replay of " + args[1]);
				return 1;
			}
			List<HttpTransaction> recorded = new ArrayList<HttpTransaction>();
			List<HttpTransaction> replayed = new ArrayList<HttpTransaction>();
			List<TransactionCursor> cursors = new ArrayList<TransactionCursor>();
			// The three lists are filled in step, so index i names the same transaction in each:
			// the recorded one, its replayed counterpart found by transaction id, and its cursor.
			for (TransactionIterator txns = new TransactionIterator(testcase); txns.next();) {
				recorded.add(txns.getTransaction());
				replayed.add(replay.getTestcase().findTransactionById(txns.getTransaction().getTransactionId()));
				cursors.add(txns.getCursor());
			}
			// The TreeSet holds each failing index once, in ascending order.
			TreeSet<Integer> failed = new TreeSet<Integer>();
			for (com.aldelix.util.Error error : replay.getResult().getErrors())
				if (error instanceof PlaybackError) {
					// Each playback error is mapped to a recorded transaction through its metric
					// set id, and an error whose transaction is not in the list is skipped.
					int index = recorded.indexOf(replay.getResult().findTransaction(((PlaybackError) error).getMetricSetId()));
					if (index >= 0)
						failed.add(index);
				}
			out.println("replay " + replay.getName() + ": " + replay.getResult().getErrors().size() + " error(s)");
			// The correlator ranks the candidate sources of each failing request's values, and
			// every call also gets the whole set of failing indexes.
			ValueIdentityCorrelator correlator = new ValueIdentityCorrelator(new ValueUniquenessScorer());
			for (int index : failed) {
				ValueIdentityResult result = correlator.findCandidates(recorded, replayed, cursors, index, failed);
				out.println("failed: " + recorded.get(index).getRequest().getRequestLine() + " at Page " + result.getFailingPage() + ", Transaction "
						+ result.getFailingTxn() + "; " + result.getExaminedVariableCount() + " value(s) examined");
				for (Map.Entry<String, List<ValueIdentityCandidate>> entry : result.getCandidatesByVariable().entrySet()) {
					out.println("  " + entry.getKey() + ":");
					for (ValueIdentityCandidate candidate : entry.getValue())
						out.println("    " + candidate.getCandidateId() + "  " + candidate.getRationale());
				}
			}
			return 0;
		} finally {
			repository.close();
		}
	}

	/**
	 * The testcase named by args[1] in the repository of args[0], or null (said on the output) when
	 * there is none.
	 */
	private static HTTPTestCase findTestCase(WptRepository repository, String[] args) {
		// args[1] names the testcase and args[0] the repository, the layout every command that
		// uses this method follows.
		HTTPTestCase testcase = repository.getTestCase(args[1]);
		if (testcase == null)
			out.println("no testcase " + args[1] + " in " + args[0]);
		return testcase;
	}

	/**
	 * Opens an existing repository file for the commands that read or change one.
	 */
	static WptRepository openRepository(File file) throws Exception {
		// This method only opens the repository; the commands that change it call save themselves,
		// and they close it too.
		return WptRepository.openExistingRepository(file, null);
	}
}
