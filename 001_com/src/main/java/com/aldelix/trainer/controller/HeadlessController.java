package com.aldelix.trainer.controller;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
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
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ILoadTestPrivileges;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.Duration;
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
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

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
		add("validate", "REPO TESTCASE --users N --duration D   validate a load profile for the testcase", HeadlessController::validate);
		add("loadtest", "REPO TESTCASE --users N --duration D [--engines local|mock:N]   run a load test and store its result", HeadlessController::loadtest);
		add("license", "[import FILE]   print the mode, privileges and user limits, or import a licence file", HeadlessController::license);
		add("report", "REPO RESULT OUTDIR   write the HTML report of a load test result to OUTDIR/index.html", HeadlessController::report);
		add("baseline", "REPO TESTCASE [USERS]   print the bandwidth a load test of the testcase needs at each user level", HeadlessController::baseline);
		add("cloud", "accounts | add amazon NAME KEY SECRET REGION KEYPAIR [VPC [SUBNET]] | add azure NAME TENANT CLIENT SECRET SUBSCRIPTION REGION | add mock NAME | delete ACCOUNT | recipes ACCOUNT | validate ACCOUNT N | launch ACCOUNT N | engines | terminate | browse ACCOUNT   cloud accounts and engines", HeadlessController::cloud);
		add("monitor", "cloudwatch ACCOUNT TERM | rds ACCOUNT REGION DB NAME   add a CloudWatch tag-rule or RDS server monitor", HeadlessController::monitor);
		add("upload", "FILE|FOLDER BUCKET KEY   upload a file or a folder to S3 with the first Amazon account", HeadlessController::upload);
		add("serve", "   start the web controller service (dashboard and browser events) on the UI port; runs until stopped", HeadlessController::serve);
		add("record-browser", "REPO NAME URL   record a real-browser testcase in Chromium from URL; Enter ends it", HeadlessController::recordBrowser);
		add("replay", "REPO TESTCASE   replay a testcase once and print what happened", HeadlessController::replay);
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

		CloudWatchMonitorServiceImpl.register();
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
			out.println("support question not sent: " + ex.getCause());
			return 1;
		}
	}

	// validate REPO TESTCASE --users N --duration D
	static int validate(String[] args) throws Exception {
		if (args.length < 2) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		try {
			LoadProfile profile = loadProfile(repository, args);
			if (profile == null)
				return 2;
			out.println("users: " + profile.getEstimatedMaxUsers() + " (licensed: " + PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers() + ")");
			return printValidation(new LPValidation().validate(profile)).isRunnable() ? 0 : 1;
		} finally {
			repository.close();
		}
	}

	// loadtest REPO TESTCASE --users N --duration D [--engines local|mock:N]
	static int loadtest(String[] args) throws Exception {
		if (args.length < 2) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		try {
			return loadtest(repository, args);
		} finally {
			repository.close();
		}
	}

	private static int loadtest(WptRepository repository, String[] args) throws Exception {
		LoadProfile profile = loadProfile(repository, args);
		if (profile == null)
			return 2;
		if (!printValidation(new LPValidation().validate(profile)).isRunnable()) {
			out.println("refused: the load profile is not runnable");
			return 1;
		}
		String engines = option(args, "--engines", "local");
		for (EngineConfiguration engine : EngineConfigurationManager.INSTANCE.getConfigurations())
			engine.disable();
		if (engines.startsWith("mock:")) {
			int count = Integer.parseInt(engines.substring(5));
			for (CloudEngineConfiguration engine : new MockCloudAccountConfiguration().createCloudEngineLauncher(null, count, null).launchEngines(true)) {
				for (int wait = 0; !engine.isEnabled() && wait < 600; wait++)
					Thread.sleep(100);
				out.println("engine " + engine.getEngineName() + ": " + engine.getStatusDescription());
			}
		} else {
			EngineConfiguration engine = LocalEngineConfiguration.INSTANCE;
			EngineConfigurationManager.INSTANCE.addConfiguration(engine);
			engine.enable();
			out.println("engine " + engine.getEngineName() + ": " + engine.getStatusDescription());
		}

		LoadtestResult result = new LoadtestResult(profile, repository, profile.getMetricCollectionConfig());
		LoadtestController controller = LoadtestController.getInstance();
		controller.setLoadtest(result, repository);
		out.println("load test " + result.getName() + ": " + option(args, "--users", "") + " users for " + profile.getTestDurationConfiguration() + ", user limit " + controller.getUserLimit());
		final boolean[] failed = new boolean[1];
		final int[] shown = {-1, -1};
		iProcessListener progress = new iProcessListener() {
			public void processEvent(ProcessEvent event) {
				if (event.getType() == 3)
					failed[0] = true;
				if (event.getMessage() == null && event.getType() == shown[0] && event.getPercentDone() / 10 == shown[1])
					return;
				shown[0] = event.getType();
				shown[1] = event.getPercentDone() / 10;
				out.println("[" + PHASES[event.getType()] + " " + event.getPercentDone() + "%] " + (event.getMessage() == null ? "" : event.getMessage()));
			}
		};
		controller.addProcessListener(progress);
		controller.start();
		while (controller.getStatus() != LoadtestController.IDLE || controller.isActive())
			Thread.sleep(200);
		controller.removeProcessListener(progress);

		MetricSetDefinition summary = result.getDefinition().getTestSummaryDefinition();
		IMetricSet samples = result.getMetricSetMap().getSet(summary.getSetId());
		long users = 0, pages = 0, hits = 0, errors = 0;
		for (ISample sample : samples.getSampleList()) {
			users = Math.max(users, metric(sample, summary, PredefinedMetricDefinition.TOTAL_USERS));
			pages += metric(sample, summary, PredefinedMetricDefinition.PAGES_COMPLETED);
			hits = Math.max(hits, metric(sample, summary, PredefinedMetricDefinition.HITS));
			errors = Math.max(errors, metric(sample, summary, PredefinedMetricDefinition.TOTAL_ERRORS));
		}
		out.println("summary: " + samples.getNumberSamples() + " samples, users " + users + ", pages " + pages + ", hits " + hits + ", errors " + errors);

		repository.addLoadtestResult(result);
		repository.save();
		out.println("stored result " + result.getName() + " in " + args[0]);
		return failed[0] ? 1 : 0;
	}

	private static final String[] PHASES = {"preparing", "running", "stopping", "error"};

	// one number of a sample, 0 where the sample or the metric is missing
	private static long metric(ISample sample, MetricSetDefinition definition, PredefinedMetricDefinition metric) {
		int index = definition.findDefinitionIndex(metric);
		Object value = sample == null || index < 0 ? null : sample.getMetric(index);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	/**
	 * Builds a one-entry load profile for the named testcase from the --users and --duration
	 * options: the users start at once and stay for the duration.
	 */
	private static LoadProfile loadProfile(WptRepository repository, String[] args) {
		HTTPTestCase testcase = repository.getTestCase(args[1]);
		if (testcase == null) {
			out.println("no testcase " + args[1] + " in " + args[0]);
			return null;
		}
		Duration duration = parseDuration(option(args, "--duration", "1m"));
		LoadProfile profile = new LoadProfile(testcase.getName());
		profile.add(new LoadProfileEntry(testcase));
		profile.setTestDurationConfiguration(new FixedDurationConfiguration(duration));
		LegacyTestPlan plan = new LegacyTestPlan();
		plan.setInitialVUs(Long.parseLong(option(args, "--users", "1")));
		plan.setRampVUs(0);
		plan.setLoadtestMilliseconds(duration.toMilliSeconds());
		profile.setTestPlan(plan);
		profile.prepareForTest();
		return profile;
	}

	/**
	 * Prints the reasons and warnings of a validation.
	 */
	private static LPValidationState printValidation(LPValidationState state) {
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
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)(ms|s|m|min|h)?").matcher(text);
		if (!m.matches())
			throw new IllegalArgumentException("not a duration: " + text);
		String unit = m.group(2) == null ? "s" : m.group(2);
		Duration.Unit units = unit.equals("ms") ? Duration.Unit.MILLISECONDS : unit.equals("s") ? Duration.Unit.SECONDS : unit.equals("h") ? Duration.Unit.HOURS : Duration.Unit.MINUTES;
		return new Duration(Long.parseLong(m.group(1)), units);
	}

	private static String option(String[] args, String name, String otherwise) {
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals(name))
				return args[i + 1];
		return otherwise;
	}

	// license [import FILE]
	static int license(String[] args) throws Exception {
		PrivilegeManager manager = PrivilegeManager.getInstance();
		if (args.length == 2 && args[0].equals("import")) {
			try {
				for (PrivilegeSet set : PrivilegeManager.importPrivilegeSet(manager, new File(args[1])))
					out.println("imported licence " + set.getSerial());
			} catch (com.dalvinia.privilege.LicenseException ex) {
				out.println("licence refused: " + ex.getMessage());
				return 1;
			}
		} else if (args.length != 0) {
			usage();
			return 2;
		}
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
		if (args.length != 3) {
			usage();
			return 2;
		}
		LoadtestResult result = openRepository(new File(args[0])).getTestResult(args[1]);
		if (result == null) {
			out.println("no result " + args[1] + " in " + args[0]);
			return 1;
		}
		LoadtestReport2 report = new LoadtestReport2(result);
		LoadtestAnalysisFacade analysis = report.getAnalysis();
		out.println(result.getName() + ": max users " + analysis.getMaxUsers() + ", hits " + analysis.getTotalHits() + ", "
				+ analysis.getTotalFailuresLabel() + " " + analysis.getTotalFailures() + ", errors " + analysis.getErrorAnalysis().getNumberErrors());
		out.println("report written to " + new ReportExporter(report).export(new File(args[2])));
		return 0;
	}

	// baseline REPO TESTCASE [USERS]: the default test plan of a new profile, up to USERS users
	static int baseline(String[] args) throws Exception {
		if (args.length < 2 || args.length > 3) {
			usage();
			return 2;
		}
		HTTPTestCase testcase = openRepository(new File(args[0])).getTestCase(args[1]);
		if (testcase == null) {
			out.println("no testcase " + args[1] + " in " + args[0]);
			return 1;
		}
		LoadProfile profile = new LoadProfile(testcase.getName(), new LoadProfileEntry(testcase), false);
		if (args.length == 3)
			((LegacyTestPlan) profile.getTestPlan()).setMaximumVUs(Long.parseLong(args[2]));
		BaselineReportModel model = new BaselineReportModel(profile, profile.getAnalysisSettings());
		BandwidthAnalysisModel single = model.getSingleUserAnalysis();
		out.println("one user: " + single.getTotalBandwidth() + (model.isZeroThinkTimeUsed() ? " (no think time)" : ""));
		for (ISample sample : model.getMetricSet().getSampleList())
			out.println(PredefinedMetricDefinition.TOTAL_USERS.render(sample.getMetric(0)) + " users: "
					+ PredefinedMetricDefinition.BANDWIDTH_OUT.render(sample.getMetric(1)));
		BandwidthAnalysisModel peak = model.getPeakUserAnalysis();
		out.println("peak " + peak.getTotalUsers() + " users need " + peak.getTotalBandwidth() + ": " + peak.getRequiredConnection());
		return 0;
	}

	// cloud accounts | add amazon NAME KEY SECRET REGION KEYPAIR [VPC [SUBNET]] | add azure NAME TENANT CLIENT SECRET
	//   SUBSCRIPTION REGION | add mock NAME | delete ACCOUNT | recipes ACCOUNT | validate ACCOUNT N | launch ACCOUNT N
	//   | engines | terminate | browse ACCOUNT
	static int cloud(String[] args) throws Exception {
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
		CloudAccountConfiguration account = args.length < 2 ? null : findCloudAccount(args[1]);
		if (account == null) {
			if (args.length >= 2)
				out.println("no cloud account " + args[1]);
			usage();
			return 2;
		}
		switch (action) {
		case "delete":
			boolean deleted = CloudAccountConfiguration.deleteConfigurations(new ArrayList<CloudAccountConfiguration>(Collections.singletonList(account)));
			out.println((deleted ? "deleted " : "unable to delete ") + account.getDisplayName());
			return deleted ? 0 : 1;
		case "recipes":
			Collection<? extends CloudMachineLaunchRecipe> recipes = account instanceof AzureConfiguration
					? AzureUserDataEngines.getAzureUserDataEngines() : account.createConnection().getCloudLaunchRecipes();
			for (CloudMachineLaunchRecipe recipe : recipes) {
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
			if (args.length != 3) {
				usage();
				return 2;
			}
			EngineAssignmentConfiguration assignment = new EngineAssignmentConfigurationBuilder()
					.addRule(new CloudEngineAssignmentRule(account.getDatacenter(), Integer.parseInt(args[2]), true)).build();
			EngineAssignmentRuleResult result;
			if (action.equals("validate")) {
				CloudEngineConfigurationValidator validator = new CloudEngineConfigurationValidator(null);
				result = validator.configure(assignment);
				validator.awaitCompletion(null);
			} else
				result = new EngineConfigurationApplicator(null).configure(assignment);
			int status = 0;
			for (EngineConfiguration engine : result.getConfigurations())
				out.println("using " + engine.getEngineName());
			for (Future<List<EngineConfigurationResult>> launch : result.getLaunches()) {
				try {
					for (EngineConfigurationResult outcome : launch.get())
						out.println(outcome.getConfiguration() == null ? outcome.getMessage() : "launched " + outcome);
				} catch (ExecutionException e) {
					out.println((action.equals("validate") ? "validation failed: " : "launch failed: ") + e.getCause().getMessage());
					status = 1;
				}
			}
			return status;
		case "browse":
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
		String type = args.length < 3 ? "" : args[1];
		CloudAccountConfiguration account;
		if (type.equals("amazon") && args.length >= 7 && args.length <= 9) {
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
		account.setName(args[2]);
		account.getInternalId();
		CloudAccountConfiguration.saveConfigurations(Collections.singletonList(account));
		out.println("added " + account.getInternalId() + "  " + account.getDisplayName());
		return 0;
	}

	/**
	 * @return The saved cloud account with the internal ID or name, or null.
	 */
	static CloudAccountConfiguration findCloudAccount(String id_or_name) {
		for (CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations())
			if (id_or_name.equals(account.getInternalId()) || id_or_name.equals(account.getName()))
				return account;
		return null;
	}

	/**
	 * Finds the running engines of the saved accounts, prints them and, if asked, terminates them.
	 */
	private static int cloudEngines(boolean terminate) throws Exception {
		CloudEngineStateManager manager = EngineConfigurationManager.INSTANCE.getCloudEngineManager();
		for (Future<?> discovery : manager.connectToActiveInstances())
			discovery.get();
		final int[] status = {0};
		if (terminate)
			manager.terminateActiveCloudInstances(new CloudEngineStateManager.TerminationFailureListener() {
				protected void instanceTerminationFailed(CloudAccountConfiguration account, Exception ex) {
					out.println("unable to terminate the engines of " + account.getName() + ": " + ex.getMessage());
					status[0] = 1;
				}
			});
		int count = 0;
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
		final List<Ec2Operations.VpcInfo> vpcs = new ArrayList<Ec2Operations.VpcInfo>();
		final int[] status = {0};
		ec2.describeVpcs(new Ec2Controller.DescribeVpcsHandler() {
			public void describeVpcsSucceeded(List<Ec2Operations.VpcInfo> found) {
				vpcs.addAll(found);
			}
			public void describeVpcsFailed(Exception exc) {
				browseFailed("VPCs", exc, status);
			}
		}).get();
		for (Ec2Operations.VpcInfo vpc : vpcs) {
			out.println("vpc " + vpc + "  " + vpc.getCidrBlock() + (vpc.isDefault() ? "  default" : ""));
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

	private static void browseFailed(String what, Exception exc, int[] status) {
		out.println("unable to list " + what + ": " + exc.getMessage());
		status[0] = 1;
	}

	// monitor cloudwatch ACCOUNT TERM | monitor rds ACCOUNT REGION DB NAME
	static int monitor(String[] args) throws Exception {
		String kind = args.length == 0 ? "" : args[0];
		ServerMonitorConfiguration config;
		switch (kind) {
		case "cloudwatch":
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
		return addCloudWatchMonitor(config, args[1]);
	}

	/**
	 * Adds and test-enables a CloudWatch monitor, which checks the account against CloudWatch, then starts it as a
	 * load test does, which the licence check decides.
	 */
	private static int addCloudWatchMonitor(ServerMonitorConfiguration config, String account) throws Exception {
		ServerMonitorConfigurationManager manager = ServerMonitorConfigurationManager.INSTANCE;
		try {
			manager.addConfiguration(config);
		} catch (IllegalArgumentException e) {
			config = manager.findExistingConfiguration(config);
		}
		try {
			config.enable();
		} catch (Exception e) {
			out.println("unable to enable " + config.getHost() + ": " + e.getMessage());
			manager.removeConfiguration(config);
			return 1;
		}
		manager.saveConfiguration();
		SystemProperties.getInstance().save();
		CloudWatchMonitorService service = CloudWatchMonitorServiceHolder.get();
		out.println("enabled " + config.getHost() + " (" + service.describeCredentialsIdentity(account) + ")");
		for (CloudWatchMonitorService.InstanceDescriptor instance : service.discoverInstancesForAccount(account))
			out.println("  instance " + instance.getInstanceId() + "  " + instance.getDisplayName() + "  " + instance.getInstanceState());
		Object requestor = new Object();
		config.disable();
		manager.requestBackgroundOperation(requestor);
		try {
			config.enable();
			out.println("monitor started");
			return 0;
		} catch (Exception e) {
			out.println("monitor not started: " + e.getMessage());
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
		for (CloudAccountConfiguration candidate : CloudAccountConfiguration.readConfigurations())
			if (account == null && candidate instanceof AmazonConfiguration)
				account = (AmazonConfiguration) candidate;
		if (account == null) {
			out.println("no Amazon account: add one with cloud add amazon");
			return 1;
		}
		AwsCredentials credentials = new AwsCredentials(account.getAccessKeyId(), account.getSecretKey());
		File source = new File(args[0]);
		S3Operations s3;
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
		out.println("objects under s3://" + args[1] + "/" + args[2] + ":");
		for (String key : s3.listObjects(args[1], args[2]))
			out.println("  " + key);
		return 0;
	}

	// serve
	static int serve(String[] args) throws Exception {
		SystemProperties props = SystemProperties.getInstance();
		WebServiceHub hub = WebServiceHub.start(props.getWebControllerUiPort());
		DashboardHandler.initialize(new File(props.getHeadlessControllerUIFolder()));
		DashboardHandler.register();
		// the recorder receives the browser events that reach /rbi/
		RealBrowserRecorder.getInstance();
		out.println("dashboard: " + DashboardHandler.getDashboardUrl());
		out.println("browser events: http://127.0.0.1:" + hub.getPort() + "/rbi/");
		return -1;
	}

	// record-browser REPO NAME URL
	static int recordBrowser(String[] args) throws Exception {
		if (args.length != 3) {
			usage();
			return 2;
		}
		WptRepository repository = openRepository(new File(args[0]));
		Browser browser = new BrowserSpecification(BrowserType.Chrome).findSpecifiedBrowser();
		if (browser == null) {
			out.println("no Chrome browser is configured on this system");
			return 1;
		}
		WebServiceHub hub = WebServiceHub.start(0);
		RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();
		recorder.setRecorderURL("http://127.0.0.1:" + hub.getPort() + "/rbi/" + RBIMessageType.BrowserEvent.getPath() + "/");
		// the extension source lies beside the config folder, as it does in the plug-in
		Chrome.setupBrowserExtensions(new File(SystemProperties.getConfigFileLocation()).getAbsoluteFile().getParent());
		final CountDownLatch ended = new CountDownLatch(1);
		recorder.addListener(new RealBrowserRecorderListener() {
			public void started() {
			}

			public void stopped() {
				ended.countDown();
			}
		});
		recorder.setRepository(repository);
		recorder.setBrowser(browser);
		recorder.setRecordingStartUrl(args[2]);
		recorder.setRecording(true);
		out.println("recording " + args[2] + " in " + browser.getDescription() + "; press Enter to end");
		Thread input = new Thread(() -> {
			try {
				System.in.read();
			} catch (java.io.IOException e) {
			}
			ended.countDown();
		}, "Recording end");
		input.setDaemon(true);
		input.start();
		ended.await();
		recorder.setRecording(false);
		WebServiceHub.stop();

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
		SteppedTestcase browser_testcase = (SteppedTestcase) repository.getBrowserTestcase(args[1]);
		if (browser_testcase == null) {
			out.println("no browser testcase " + args[1] + " in " + args[0]);
			return 1;
		}
		Replayer replayer = Replayer.getInstance();
		replayer.setTestcase(repository, browser_testcase);
		replayer.setReplayMode(ReplayMode.UNATTENDED);
		replayer.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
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
		replayer.addReplayerListener(listener);
		replayer.play();
		SteppedBrowserVirtualUser user = (SteppedBrowserVirtualUser) replayer.getVirtualUser();
		stopped.await();
		replayer.removeReplayerListener(listener);
		repository.close();
		for (BrowserTestcaseEvent event : user.getReplay().getEvents())
			out.println("  " + event);
		int errors = user.getReplay().getErrors().size();
		out.println(errors == 0 ? "replay succeeded" : "replay failed with " + errors + " error(s)");
		return errors == 0 ? 0 : 1;
	}

	/**
	 * Opens an existing repository file for the commands that read or change one.
	 */
	static WptRepository openRepository(File file) throws Exception {
		return WptRepository.openExistingRepository(file, null);
	}
}
