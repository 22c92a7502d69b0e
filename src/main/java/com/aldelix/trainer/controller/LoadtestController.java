/*
 * Runs one load test as a background process whose progress is reported through ProcessEvent
 * notifications. setLoadtest binds a result and repository and builds the live test plan from the
 * load profile; start then queues a ControllerCommand on the controller's own command thread.
 * execute prepares engines, data sets, SSL keys, server monitoring and per-engine configuration
 * through a StartupContext that tracks weighted progress, then starts the engine and server
 * managers. It then polls every 100 ms, letting the live test plan adjust users through a bridge
 * until the completion monitor reports done or the test is halted. Afterwards it ramps down,
 * finishes servers, engines and metric storage within a shared time budget, and clears the
 * per-test state.
 */
package com.aldelix.trainer.controller;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.net.ssl.ServerCertificateManager;
import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.process.ProcessEvent;
import com.aldelix.thread.CommandThread;
import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.aldelix.trainer.controller.engines.EnginePlaybackManager;
import com.aldelix.trainer.controller.engines.EngineTestManager;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.controller.engines.TestConfigurationTransferrer;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.testplan.ILiveTestPlan;
import com.aldelix.trainer.model.testplan.ITestPlanBridge;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.VURepeatController;
import com.aldelix.trainer.server.distributions.EngineIndex;
import com.aldelix.trainer.server.distributions.LiveUserDistributionMap;
import com.aldelix.trainer.server.distributions.TestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UserDistributionResult;
import com.aldelix.trainer.server.distributions.UserDistributors;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.TransferableResolverFactory;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.DeferredProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.SyntheticUserState;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.servers.ServerTestManager;
import com.dalvinia.util.Duration;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoadtestController
  extends com.aldelix.process.Process
{
	//
	// Shared controller instance
	//
	private static LoadtestController INSTANCE;

	/**
	 * Creates the shared controller on the first call and returns that same object afterwards; the
	 * constructor is public, so other instances can still be created directly.
	 */
	public static LoadtestController getInstance()
	{
		if(INSTANCE == null)
			INSTANCE = new LoadtestController();
		return INSTANCE;
	}

	public LoadtestController()
	{
		// The command thread is started here, so every controller owns a running thread from
		// construction on; start later hands it the work.
		_command_thread.setPriority(Thread.MAX_PRIORITY);
		_command_thread.start();
		_command_thread.setName("LoadtestController");
	}

	/**
	 * setLoadTest(): initializes the "controller" for a newly
	 * created load test and applies the result's load profile.
	 *
	 * This method must be called before the controller can be used
	 */
	@SuppressWarnings({ "cast", "unchecked", "rawtypes" })
	public void setLoadtest(LoadtestResult result, Repository repo)
	{
		// The listener list is static and so shared by all instances; recreating it here drops
		// listeners registered for an earlier test.
		_capacity_limit_listeners = new ArrayList<>();

		setLoadProfile( result.getLoadProfile() );
		_result  = result;
		_repo    = repo;

		// Needs the test plan that setLoadProfile just created and the result assigned above, so
		// it must stay after both.
		HumanReadableTestPlanStepRecorder.beginRecording(_live_test_plan, _result);
	}
  
	private void setLoadProfile(LoadProfile lp)
	{
		_profile = lp;
		_live_test_plan = lp.createTestPlan();

		TestDurationConfiguration duration_config = _profile.getTestDurationConfiguration();
		// The estimated duration in milliseconds is handed to the base process as its planned
		// duration.
		long expected_duration = duration_config.getEstimatedDuration(_profile).toMilliSeconds();

		// The user limit comes from the load test privileges each time a profile is applied,
		// replacing the field's default.
		setUserLimit( PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers() );
		setPlannedDuration(expected_duration);
	}

	private void setUserLimit(long i)  { _iUserLimit = i; }

	public long getUserLimit()  { return _iUserLimit; }

	public LoadtestResult getTestResult()
	{
		return _result;
	}

	public Repository getTestRepository()
	{
		return _repo;
	}

	/**
	 * Collects data that is computed once per startup (file usages, mapped system properties,
	 * proxy strategies, hostname resolver) and the progress counters shared by all startup steps.
	 * Progress is 100 * done / to_do, where to_do begins at 50 and grows with engine
	 * initialization work and the size of each remote configuration file.
	 */
	private class StartupContext
	{
		StartupContext() throws Exception
		{
			_upload_manager = UploadFileManager.findFileUsages(_profile, _repo);
			_connection_diagnostic_duration = SystemProperties.getInstance().getEngineConnectionMetricDiagnosticLogPeriod();
			// The base of 50 equals the three fixed step weights 15 + 10 + 25 that
			// prepareServerMonitoring, prepareKeys and finishServerMonitoringPreparation report as
			// finished.
			_work_to_do = 50;

			_sysprops = EngineConfigurationData.mapSystemProperties("DefaultClientCertName",
																	"DefaultClientCertPassword",
																	"ClientCertificateDataset",
																	"ClientCertificateDatasetColumn",
																	"ClientCertificateDatasetPasswordColumn",
																	"ClientCertificatePlaybackStyle",
																	"UseDataSources",
																	"FilterIpv6Addresses" );
			ProxyStrategyConfiguration proxyconfig = _profile.getProxyConfiguration();
			// Local engines use the simplified strategy directly; remote engines get a further
			// simplified form of it, picked per engine in setParameterProviders.
			_local_proxy_strategy = DeferredProxySelectionStrategy.simplify(proxyconfig.getStrategy());
			_remote_proxy_strategy = ProxySelectionStrategies.simplifyDeferredRemoteStrategy(_local_proxy_strategy);

			_reproxify_testcase = proxyconfig.willProxifyTestcase();
			_hostname_resolver = LocalHostnameResolverFactory.createTransferrableFactory();
		}

		/**
		 * Synchronized so that concurrent per-engine callbacks and serialization listeners do not
		 * lose increments of the shared counter.
		 */
		public synchronized void finished(long amt)
		{
			_work_done += amt;
			workingOn(null);
		}

		public void workingOn(String status)
		{
		    // Example: one remote engine, no upload files and a 2000-byte configuration give to_do
		    // = 50 + 60000 + 2000 = 62050; after prepareKeys reports 10, the event shows 100 * 10
		    // / 62050 = 0 percent.
		    LoadtestController.this.notify(new ProcessEvent(LoadtestController.this, 0, (int)(100 * _work_done / _work_to_do), status));
		}

		/**
		 * May run only once per context. Provider i and repeats row i belong to engine i of the
		 * playback manager's engine list, so all three must have the same length; repeats may be
		 * null, in which case each engine gets null repeats.
		 */
		void setParameterProviders(ParameterSetProvider[] providers, int[][] repeats) throws Exception
		{
			if(_configuration_data != null)
				throw new IllegalStateException();
			List<EngineMonitor> engines = EngineConfigurationManager.INSTANCE.getPlaybackManager().getEngineList();

			if(providers.length != engines.size() || (repeats != null && repeats.length != providers.length))
				throw new IllegalArgumentException();

			_configuration_data = new PreparedObjectSerializer[providers.length];

			for(int idx = 0; idx < providers.length; idx++)
			{
				int[] engine_repeats = null;

				if(repeats != null)
					engine_repeats = repeats[idx];

				iPlaybackEngine engine = engines.get(idx).getEngine();
				// An exact class comparison, so only LocalPlaybackEngine itself counts as local;
				// any other engine class gets the remote proxy strategy and a prepared file.
				boolean engine_is_local = (engine.getClass() == LocalPlaybackEngine.class);

				EngineConfigurationData config = new EngineConfigurationData(_result, engines.get(idx).getActiveEngineDefinitions(),
																			 providers[idx], engine_repeats, _sysprops,
																			 engine_is_local ? _local_proxy_strategy : _remote_proxy_strategy,
																			 _reproxify_testcase, _hostname_resolver,
																			 _connection_diagnostic_duration	);

				PreparedObjectSerializer<EngineConfigurationData> pos = new TestConfigurationTransferrer(config);

				_configuration_data[idx] = pos;
				if(! engine_is_local)
				{
					// Remote configurations are serialized to a file now so their byte length can
					// be added to the expected work before sending starts.
					pos.verifyPrepared();
					_work_to_do += pos.getFile().length();
				}
			}
		}

		/**
		 * Only valid after setParameterProviders; the engine argument is the same index used in
		 * the engine list there.
		 */
		PreparedObjectSerializer<EngineConfigurationData> getConfiguration(int engine)
		{
			return _configuration_data[engine];
		}

		/**
		 * Tolerates a context whose providers were never set or only partly set, since
		 * initializeTest calls it in a finally block after any failure.
		 */
		public void cleanup()
		{
			if(_configuration_data != null)
				for(PreparedObjectSerializer pos : _configuration_data)
				{
					if(pos != null)
						pos.cleanupTemporaryFiles();
			}
		}

		void addWork(long work)
		{
			_work_to_do += work;
		}

		/**
		 * _work_to_do gets its starting value in the constructor; _work_done only grows through
		 * finished.
		 */
		private volatile long _work_done = 0, _work_to_do;
		private PreparedObjectSerializer<EngineConfigurationData>[] _configuration_data = null;
		final Map<String,String> _sysprops;
        final UploadFileManager _upload_manager;
        final ProxySelectionStrategy _local_proxy_strategy, _remote_proxy_strategy;
        final boolean _reproxify_testcase;
        final TransferableResolverFactory _hostname_resolver;
        final Duration _connection_diagnostic_duration;
	}

	/**
	 * Prepares the engines, data sets, keys and server monitoring,
	 * then starts the test.
	 */
	private void initializeTest() throws Exception
	{
		// Announces the startup at 0 percent before any engine work begins.
		notify(new ProcessEvent(this, 0, 0));

		_halted = false;
		StartupContext context = new StartupContext();
		try
		{
			// The engine list must come first because every later step uses _engine_manager;
			// prepareDatabase must precede sendTestConfiguration because it creates _user_map and
			// the per-engine configurations.
			initEngineList(context);
			verifyBrowserAvailability();
			_engine_manager.callibrateThreadPool();

			prepareDatabase(context);
			prepareKeys(context);
			prepareEngines(context);

			// Server monitoring preparation is begun before the configuration transfer and
			// completed after it, so both can proceed during the transfer.
			prepareServerMonitoring(context);

			sendTestConfiguration(context);

			finishServerMonitoringPreparation(context);
		}
		finally
		{
			// Removes temporary configuration files whether startup succeeded or threw.
			context.cleanup();
		}

		// The start time is taken only after preparation, so the completion monitor and result
		// measure the test itself, not the setup.
		long now = System.currentTimeMillis();
		setStartTime(now);
		_result.setStartTime(now);
		_completion_monitor = _result.getLoadProfile().getTestDurationConfiguration().startCompletionMonitorFor(this);

		_engine_manager.start();
		_server_manager.start();
	}

	/**
	 * Checks browser support only when at least one profile entry is a browser test case, and then
	 * only against the profile's default browser. Each engine is tested in the per-engine action;
	 * the reduce step counts engines without an exception, and startup fails only when none of
	 * them qualifies, so some engines lacking the browser do not stop it here.
	 */
	private void verifyBrowserAvailability() throws ExecutionException
	{
		BrowserSpecification required_browser = null;

		for(LoadProfileEntry entry : _profile.getEntries())
		{
			if(entry.getITestcase() instanceof BrowserTestcase)
			{
				required_browser = _profile.getDefaultBrowserSpec();
				break;
			}
		}
		//
		// If there is no need for a browser, then don't
		// require any specific capabilities from the engines
		//
		if(required_browser == null)
			return;

		final BrowserSpecification final_required_browser = required_browser;

		class EngineBrowserCheckAction
		  implements EngineTestManager.ReduceAction
		{
			public int _num_engines = 0;
			int _num_engines_with_browser = 0;

			@Override
			public void call(Collection<EngineTestManager.EngineCallResult> results)
			{
				for(EngineTestManager.EngineCallResult result : results)
				{
					_num_engines++;
					if(result._exception == null)
						_num_engines_with_browser++;
				}
			}

			public boolean hasAnEngineWithRequiredBrowser()
			{
				if(_num_engines_with_browser > 0)
					return true;
				return false;
			}
		}

		List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());

		EngineTestManager.PerEngineAction per_engine_action = new EngineTestManager.PerEngineAction()
		  {
			@Override
			public void call(EngineTestManager.EngineCallResult result) {
				try
				{
					boolean satisfied = false;
					iPlaybackEngine engine = result._engine_monitor.getEngine();
					// Any single supported browser that satisfies the requirement is enough; the
					// loop does not stop at the first match.
					for(BrowserSpecification spec : engine.getSupportedBrowsers())
					{
						if(final_required_browser.isSatisfiedBy(spec))
							satisfied = true;
					}
					if(! satisfied)
						result._exception = new IllegalArgumentException("Required browser ("
                                         + final_required_browser.getDescription() + ") is not available on engine " + engine.getName());
				} catch(Exception e) {
					failures.add(e);
					result._exception = e;
				}
			}
		};

		EngineBrowserCheckAction reduce_action = new EngineBrowserCheckAction();

		_engine_manager.doToEachEngine(per_engine_action, reduce_action, EngineTestManager.DEFAULT_PARALLELISM);
		if(! reduce_action.hasAnEngineWithRequiredBrowser())
			throw new ExecutionException("No engines have the required browser", null);
	}
  //
  // execute()
  //
  // Initializes and runs the test, then stops it and cleans up
  //
	@Override
	protected void execute()
	{
		try
		{
			// Startup failures skip the run entirely and go straight to the error event and the
			// finally block.
			initializeTest();

			_iStatus = RUNNING;
			notify(new ProcessEvent(this, 1, 0));

			runTest(RUNNING);

			// When playback is set to stop immediately, this marks the test halted, so the runTest
			// loop inside finishTest exits at once instead of waiting for users to finish.
			_halted = SystemProperties.getInstance().willPlaybackStopImmediately();
			finishTest();
		}
		catch(Exception ex)
		{
			Debug.log.out("LoadtestController:execute() Processing exception", ex);
			ProcessEvent ev = new ProcessEvent(this, 3, 0);

			// A missing or empty exception message is replaced by a generic message so the event
			// always carries some text.
			String str = ex.getMessage();
			if(str == null || "".compareTo(str) == 0)
				str = "Runtime error during performance test. Please submit a report to http://support.example";

			ev.setMessage(str);
			notify(ev);
		}
		finally
		{
		    // stopTest, stop and the cleanup run after both success and failure, so managers are
		    // finished and per-test state is cleared either way.
		    stopTest();
		    stop();

		    // prevent situations where no stop time is put into the object
		    _result.setStopTime( System.currentTimeMillis() );

		    cleanupTestStatus();
		}
	}

	public ILiveTestPlan getActiveTestPlan()
	{
		return _live_test_plan;
	}


  //Idle until the controller is stopped, done or halted,
  //reporting progress every 100 ms
  //
  private void runTest(int process_state)
  {
	// Ticks are aligned to multiples of 100 ms after the test start. Example: start 1000, now
	// 1234, next_update_time steps 1100, 1200, 1300, so the thread sleeps 66 ms; a slow iteration
	// skips missed ticks instead of running them back to back.
	long next_update_time = _result.getStartTime();
	while( (isActive() && !isDone()) && !isHalted() )
	{
	  try
	  {
		//
		// Allow the test plan to make any necessary
		// adjustments prior to the next action
		//
		if(process_state == RUNNING)
			_live_test_plan.performTestActions( createTestPlanBridge() );

		notify(new ProcessEvent(this, process_state, getPercentageDone()));

		//
		// Check and make any necessary changes to live metric subscriptions.
		//

		if(_live_metric_subscription_refresh_requested.compareAndSet(true, false) == true)
		{
			LiveMetricService liveservice = LiveMetricService.getActiveInstance();

			_engine_manager.setLiveDataConfiguration(liveservice.getSubscribedSetIds(),
													 (int)liveservice.getSamplePeriod().toMilliSeconds() );
		}

		long current_time = System.currentTimeMillis();

		while(next_update_time <= current_time)
			next_update_time += 100;
		long sleep_time = next_update_time - current_time;

		Thread.sleep( sleep_time );
	}
	catch(InterruptedException e)
	{}
	catch(Exception ex)
	{
	  // Other exceptions are reported as an event and the loop carries on with the next tick.
	  ProcessEvent ev = new ProcessEvent(this, 3, 0);
	  ev.setMessage(ex.getMessage());
	  ex.printStackTrace();

	  notify(ev);
	}
  }

	// Clearing the plan makes this block run once: the ramp-down pass through runTest finds it
	// null, and getActiveTestPlan returns null from then on.
	if(_live_test_plan != null)
	{
		_live_test_plan.endTestActions( createTestPlanBridge() );
		_live_test_plan = null;
	}
}

  /**
   * A fresh bridge is built for each tick, so getTimeIntoTest reports the time captured when that
   * tick began. adjustUsers treats its count as a target total and its duration as milliseconds
   * from now to finish the change.
   */
  private ITestPlanBridge createTestPlanBridge()
  {
	  final long time_into_test = super.getDuration();
	  return new ITestPlanBridge()
	  {
		@Override
		public void adjustUsers(long num_users, long duration) {
			new AddUsersExecutor(num_users, System.currentTimeMillis() + duration).manageUsers();
		}

		@Override
		public long getCommittedUsers() {
			return _user_map.getTotalUsers();
		}

		@Override
		public long getTimeIntoTest() {
			return time_into_test;
		}

		@Override
		public void stopTest() {
			LoadtestController.this.endTest();
		}

        public long getTotalCompletions()
        {
            throw new UnsupportedOperationException();
        }
      };
  }

  /**
   * Delegates to the active completion monitor, if there is one
   */
  @Override
  public boolean isDone()
  {
	// Once startup has installed a completion monitor, it alone decides completion; before that
	// the base process state is used.
	if(_completion_monitor != null)
	  return _completion_monitor.isComplete();
	return super.isDone();
  }

  @Override
  public int getPercentageDone()
  {
	if(_completion_monitor != null)
	  return _completion_monitor.pollPercentComplete();
	return super.getPercentageDone();
  }

  /**
   * Dropping these references lets a later test start with new managers and a new user map.
   */
  private synchronized void cleanupTestStatus()
  {
	_completion_monitor = null;
	_engine_manager = null;
	_server_manager = null;
	_user_map = null;

  }

	/**
	 * Ramp-down: records the ramp-down time, swaps in a monitor that is complete when the users in
	 * _user_map have finished, tells engines to break out of unterminated test case loops so users
	 * can end, and polls in state 2 until done or halted.
	 */
	private void finishTest()
	{
		_iStatus = STOPPING;
		_result.setRampdownTime(System.currentTimeMillis());
		_completion_monitor = new FinishUsersCompletionMonitor(_user_map);

		notify(new ProcessEvent(this, 2, 0));
		_engine_manager.applyUserContextPlayMode(PlayMode.TESTCASE_BREAK_UNTERMINATED_LOOP);
		runTest(2);
	}

  /**
   * One stop budget is shared by the three finish calls, each returning what is left. Example: a
   * 10000 ms budget where servers take 3000 ms leaves 7000 ms for engines; if they take 6000 ms,
   * storage gets max(1000, 5000) = 5000 ms. Engines always get at least 2000 ms and storage at
   * least 5000 ms.
   */
  private void stopTest()
  {
	_iStatus=STOPPING;

	long max_stop_delay = SystemProperties.getInstance().getMaxLoadtestStopDelay().toMilliSeconds();

    notify(new ProcessEvent(this, 2, 0, TextFactory.getText("LoadtestController.stoppingServers") ));
    max_stop_delay = finish(_server_manager, max_stop_delay);

    notify(new ProcessEvent(this, 2, 33, TextFactory.getText("LoadtestController.stoppingEngines") ));
    max_stop_delay = finish(_engine_manager, Math.max(max_stop_delay, 2000));

    notify(new ProcessEvent(this, 2, 66, TextFactory.getText("LoadtestController.stoppingStorage") ));
    finish(MetricStorageService.getFlusher(), Math.max(max_stop_delay, 5000));

	// The volatile field is read once into a local so the null check and the later uses see the
	// same result.
	LoadtestResult ltr = _result;
	if(ltr != null)
	{
		ltr.setStopTime(System.currentTimeMillis());
		// Integer division truncates to whole minutes, for example 150000 ms gives 2.
		long test_duration_mins = (ltr.getStopTime() - ltr.getStartTime()) / 60000;
		Debug.log.out("LoadtestController.stopTest() - " + test_duration_mins);
		SessionLog log = UsageLoggingManager.getInstance().getSessionLog();
		log.addListItem(2, Long.toString(test_duration_mins), false);

		if(_user_map != null)
			log.addListItem(3, Integer.toString(_user_map.getTotalUsers()), false);
	}

    notify(new ProcessEvent(this, 2, 100));
    _iStatus=IDLE;
  }

  /**
   * Calls finish on a non-null target until one call returns without interruption and returns the
   * budget left, which can be negative when the call overran. After an interruption the retry gets
   * at most 500 ms. Example: budget 4000, an interrupt leads to a retry with 500, which takes 200
   * ms, returning 300. A null target returns the budget unchanged.
   */
  private static long finish(Finishable tofinish, long max_wait_ms)
  {
	if(tofinish != null)
	{
	  boolean through = false;
	  do
	  {
		try
		{
		  long start_finish = System.currentTimeMillis();
		  tofinish.finish(max_wait_ms, TimeUnit.MILLISECONDS);
		  through = true;

		  max_wait_ms = max_wait_ms - (System.currentTimeMillis() - start_finish);
		}
		catch(InterruptedException ie)
		{
		  Debug.log.out("LoadtestController.stopTest() - interrupted while finishing " + tofinish, ie);
		  max_wait_ms = Math.min(500, max_wait_ms);
		}
	  }
	  while(!through);
	}

	return max_wait_ms;
  }

	/**
	 * For each engine the capacity is read before the configuration is sent, and a progress
	 * listener on the prepared file feeds the transferred bytes into the startup progress. The
	 * reduce step zeroes the capacity of each engine whose call failed, reports the error and
	 * kills that engine; the capacities are then given to the user map, so killed engines start
	 * with zero capacity.
	 */
	private void sendTestConfiguration(final StartupContext sc) throws Exception
	{
	    sc.workingOn(TextFactory.getText("LoadtestController.send_test"));

		final EnginePlaybackManager epm = _engine_manager.getPlaybackManager();
		final int[] initial_engine_capacities = new int[_engine_manager.getPlaybackManager().getNumberOfMonitors()];

	    // Ties the shared listener to this startup context with no status message.
	    class SerializationProgressListener extends LoadtestController.SerializationProgressListener
	    {
	    	public SerializationProgressListener()
			{ super(sc, null); }
		}

	    final List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());

	    EngineTestManager.PerEngineAction set_config_action = new EngineTestManager.PerEngineAction()
		{
			@Override
			public void call(EngineTestManager.EngineCallResult result)
			{
				try
				{
					EngineMonitor monitor = result._engine_monitor;
					iPlaybackEngine engine= monitor.getEngine();
					// The engine id indexes an array sized by the number of monitors, so ids are
					// expected to run from 0 to that count minus 1.
					initial_engine_capacities[result._engine_id] = engine.getRemainingCapacity();

					SerializationProgressListener listener = new SerializationProgressListener();
					PreparedObjectSerializer<EngineConfigurationData> pos = sc.getConfiguration(result._engine_id);
					pos.setListener(listener);

					engine.setTestConfiguration(pos);
					_engine_manager.prepareMonitorForTestChange(monitor);
				}
				catch (Exception e)
				{
					result._exception = e;
				}
			}
		};

	    EngineTestManager.ReduceAction handle_errors = new EngineTestManager.ReduceAction()
		{
			@Override
			public void call(Collection<EngineTestManager.EngineCallResult> results)
			{
				for(EngineTestManager.EngineCallResult result : results)
				{
					if(result._exception == null)
						continue;

					initial_engine_capacities[result._engine_id] = 0;
					ProcessEvent ev = new ProcessEvent(LoadtestController.this, 3, 0);
					ev.setMessage(result._exception.getMessage());
					LoadtestController.this.notify(ev);

					epm.kill(result._engine_monitor, result._exception, "send_configuration_failure",
							 _result.getName(), result._request_time);
				}
			}
		};

		_engine_manager.doToEachEngine(set_config_action, handle_errors, EngineTestManager.DEFAULT_PARALLELISM);

		//
		// Initialize the user engine capacities to the engines' current state
		//
		// Engines that failed to receive the configuration have been killed off
		// and their capacity set to zero.
		//
		_user_map.setRemainingEngineCapacities(initial_engine_capacities);

		if(failures.size() > 0)
			throw new java.util.concurrent.ExecutionException(failures.size() + " failure(s).",
															   failures.get(0));
	}

	/**
	 * Counts monitored engines, minus one when the local engine is enabled, since only remote
	 * engines carry initialization work.
	 */
	int getRemoteEngineCount()
	{
		int engines = _engine_manager.getPlaybackManager().getNumberOfMonitors();
	    if(LocalEngineConfiguration.INSTANCE.isEnabled())
	    	engines--;
		return engines;
	}

	/**
	 * For each HTTP test case that uses SSL and forces a non-empty host, loads that host's server
	 * certificate into the manager unless it is already held. A failed load is only logged, so
	 * startup continues without it.
	 */
	private void prepareKeys(StartupContext sc)
	{
	    sc.workingOn(TextFactory.getText("LoadtestController.keystore_init"));
	    //
	    // Make sure all of the host keystore data has been loaded
	    //
	    LoadProfile profile = _result.getLoadProfile();
	    List<LoadProfileEntry> cases = profile.getEntries();
	    for(LoadProfileEntry entry : cases)
	    {
			ITestcase test_case = entry.getITestcase();
			if(test_case instanceof HTTPTestCase)
			{
				HTTPTestCase http_case = (HTTPTestCase)test_case;
				if(http_case.usesSSL())
				{
					String host = HostHeaderParser.getHost( entry.getRedirectHost() ); // get the force host header value
					if(host != null && host.length() > 0)
					{
						ServerCertificateManager key_manager = ServerCertificateManager.getInstance();
						if(! key_manager.containsFile( host ) )
						{
							try
							{
								key_manager.get( host, key_manager.getPassword() );
							}
							catch( Exception e )
							{
								Debug.log.out("LoadtestController.prepareKeys() - ", e);
							}
						}
					}
				}
			}
		}

	    // Reports the fixed weight of this step even when no certificate was loaded.
	    sc.finished(CERTIFICATE_KEY_INIT_COMPLEXITY);
	}
	//----------------------------------------------------------
	// Attempt to initialize the engine manager's engine list.
	//
	private void initEngineList(StartupContext sc) throws Exception
	{
		sc.workingOn(TextFactory.getText("LoadtestController.engine_list_init"));
		// Sets the engine manager that all later startup steps, the run loop and the stop sequence
		// use.
		_engine_manager = EngineConfigurationManager.INSTANCE.
		    				getPlaybackManager().prepareForTest(_result);

		// Example: two remote engines and upload files of 1000 and 500 bytes add 2 * (60000 +
		// 1500) = 123000 units of work.
		sc.addWork(getEngineInitializationComplexity(sc._upload_manager));
	}

	private void prepareEngines(final StartupContext sc) throws Exception
	{
		sc.workingOn(TextFactory.getText("LoadtestController.engines_init"));
		
		ClientCertificateManager client_cert_manager = ClientCertificateManager.getInstance();
		final String client_cert_destination = 
			SystemProperties.resolveDirectoryName
				(SystemProperties.DEFAULT_PREFERENCES_LOCATION, "certificates/client/");

		// Each client keystore is read into memory once and the same bytes are sent to every
		// engine.
		final File[] fileArrayCerts = client_cert_manager.getKeyStoreFiles();
		final byte[][] byteArrayCerts = new byte[fileArrayCerts.length][];

		for (int i = 0; i < fileArrayCerts.length; ++i)
			byteArrayCerts[i] = FileUtilities.loadFile(fileArrayCerts[i]);

		final Collection<FileMetaInfo> required_test_files_ = sc._upload_manager.getFileUsage().values();

		Collection<FileMetaInfo> required_test_files;
		// The collection goes into engine calls that may be remote, so a values view that is not
		// Serializable is copied into an ArrayList.
		if(required_test_files_ instanceof Serializable)
			required_test_files = required_test_files_;
		else
			required_test_files = new ArrayList<>( required_test_files_ );

		final List<Exception> failures = Collections.synchronizedList(new ArrayList<Exception>());

		EngineTestManager.PerEngineAction per_engine_action = new EngineTestManager.PerEngineAction()
		{
			public void call(EngineTestManager.EngineCallResult result)
			{
				try
				{
					iPlaybackEngine engine = result._engine_monitor.getEngine();

					//
					// Client certificates are sent before the other files
					//
					for (int i = 0; i < fileArrayCerts.length; ++i)
					{
						File f = fileArrayCerts[i];
						engine.sendFile(byteArrayCerts[i], client_cert_destination + f.getName());
					}

					// Each engine receives the test files after the certificates and only then
					// initializes its upload manager, which refers to those files.
					sendFilesToEngine(required_test_files, engine, sc);
					engine.initializeUploadManager(sc._upload_manager);

					//
					// the initialization of each remote engine is another "big chunk"
					//
					if(engine.getClass() != LocalPlaybackEngine.class)
						sc.finished(ENGINE_BASE_INITIALIZATION_COMPLEXITY);
				}
				catch(Exception e)
				{
					failures.add(e);
					result._exception = e;
				}
			}
		};
		_engine_manager.doToEachEngine(per_engine_action, null, EngineTestManager.DEFAULT_PARALLELISM);
		// All engines are tried before the first failure is rethrown with the total failure count.
		if(failures.size() > 0)
			throw new java.util.concurrent.ExecutionException(failures.size() + " failure(s).",
															   failures.get(0));

		// The test name is stored as a user variable in a fresh global state sent to every engine.
		SyntheticUserState global_state = new SyntheticUserState();
		ContextualUserStateFacade facade = new ContextualUserStateFacade(global_state);
		facade.setUserVariable("$current_loadtest_name", _result.getName());

		sendGlobalState(global_state);
	}

	long getEngineInitializationComplexity(UploadFileManager um) throws FileNotFoundException
	{
		long size = ENGINE_BASE_INITIALIZATION_COMPLEXITY;
		for(FileMetaInfo fmi : um.getFileUsage().values())
			size += fmi._length;

		// Per remote engine, the base weight plus the total byte length of all used files; the
		// local engine is not counted.
		return getRemoteEngineCount() * size;
	}

	/**
	 * Sends the given state to every engine as the global user state.
	 */
	public <T extends Serializable & IContextualUserState> void sendGlobalState(final T global_state)
	{
		// Rejects null before any engine is contacted.
		if(global_state == null)
			throw new UnsupportedOperationException("Not serializable:" + global_state);

		EngineTestManager.PerEngineAction per_engine_action = new EngineTestManager.PerEngineAction()
		{
			@Override
			public void call(EngineTestManager.EngineCallResult result) throws RemoteException, NotBoundException
			{
				iPlaybackEngine engine = result._engine_monitor.getEngine();
				// The state travels inside a generic command array with the name setGlobalState.
				engine.receiveCommand( new Object[]{ "setGlobalState", global_state } );
			}
		};
		_engine_manager.doToEachEngine(per_engine_action, null, EngineTestManager.DEFAULT_PARALLELISM);
	}


	@SuppressWarnings("deprecation")
    private void prepareServerMonitoring(StartupContext sc)
    {
	    sc.workingOn(TextFactory.getText("LoadtestController.server_monitoring_init"));
	    // Only starts server monitor preparation; finishServerMonitoringPreparation completes it
	    // later.
	    _server_manager = ServerMonitorConfigurationManager.INSTANCE.startPreparationForLoadtestDataCollection(this);
		sc.finished(SERVER_MONITORING_INIT_COMPLEXITY);
    }

	private void finishServerMonitoringPreparation(StartupContext sc)
		throws InterruptedException
	{
	    sc.workingOn(TextFactory.getText("LoadtestController.server_monitoring_respond"));

	    // Waits at most the configured server monitor preparation delay.
	    _server_manager.finishPreparation(SystemProperties.getInstance().getMaxServerMonitorPreparationDelay());

	    boolean using_advanced_monitor = false;
	    // The feature count is raised at most once, however many server definitions use the
	    // advanced monitor type.
	    for(ServerMetricDefinition server_def : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
	    	if(server_def.serverMonitorType() == ServerMonitorType.WP_ADVANCED)
	    		using_advanced_monitor = true;

	    if(using_advanced_monitor)
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_SRVAGENT);
		sc.finished(SERVER_MONITORING_PREPARATION_COMPLEXITY);
    }

  @Override
  public synchronized void start(long time)
  {
	  // The status is set before the base start and the command is queued afterwards, all under
	  // the lock, so callers see INITIALIZING as soon as start returns.
	  _iStatus = INITIALIZING;
	  super.start(time);

	  _command_thread.sendCommand(new ControllerCommand(this));
  }

  
  public synchronized void start()
  {
    start(System.currentTimeMillis());
  }
   
  /** 
   * Creates the live user distribution map and the
   * parameter providers for each engine
   * 
   * <P>PRE: The loadtest profile is known
   */
  private synchronized void prepareDatabase(StartupContext sc) throws Exception
  {
    sc.workingOn(TextFactory.getText("LoadtestController.database_init"));
        
	// Repeats are split across all monitored engines, local included; the map and the providers
	// use the same engine count.
	int num_engines = _engine_manager.getPlaybackManager().getNumberOfMonitors();
	int[][] repeats = VURepeatController.splitRepeats(num_engines, _result.getLoadProfile());

	_user_map = new LiveUserDistributionMap(num_engines, _profile, repeats);

	_user_map.attachTestStatusListeners();

	// One parameter provider per engine is created for the data sets the profile references;
	// setParameterProviders rejects a second call and a count different from the engine list.
	sc.setParameterProviders( ParameterSetProvider.createProviders(DataSetUsageLocator.findReferencedDatasets(_repo, _profile),
																   num_engines), repeats );
  }

  /**
	   Stops the process and aborts the command thread.
	 */
   @Override
  public void stop()
  {
    super.stop();
    // Besides the base stop, aborts the command thread.
    _command_thread.abort();
  }

  public void endTest()
  {
	  // Replaces the current monitor with one that always reports 100 percent and has no duration
	  // source, so getTestDurationConfiguration returns null afterwards.
	  _completion_monitor = new TestCompletionMonitor()
	  {
		@Override
		public int pollPercentComplete() {
			return 100;
		}

		@Override
			public TestDurationConfiguration getSource() {
				return null;
			}
		};
  	  notify(new ProcessEvent(this, 2, 0));
  }

public TestDurationConfiguration getTestDurationConfiguration()
{
	if(_completion_monitor == null)
		return null;
	return _completion_monitor.getSource();
}

  /**
   * Tells the process to stop
   * immediately
   */
  public void halt()
  {  
	  // The flag ends the runTest loop on its next check; an active process is also stopped,
	  // otherwise the command thread is interrupted.
	  _halted = true;
	  if(isActive() == true)
	  {
		stop();
	  }
	  else
		  _command_thread.interrupt();
  }
  
  // returns true if the controller has been halted
  public boolean isHalted()  { return _halted; }

  public int getStatus()  { return _iStatus; }

  /**
   * Asks the engine which of the files it lacks. A local engine lacking none returns at once
   * without reporting progress; otherwise each missing file is streamed with a progress listener,
   * and each file already present counts as finished by its length.
   */
  static void sendFilesToEngine(Collection<FileMetaInfo> files, iPlaybackEngine engine, StartupContext sc)
	throws IOException
  {
	Collection<FileMetaInfo> required_files = engine.filterOutAvailableFiles(files);
	if(required_files.isEmpty() && engine.getClass() == LocalPlaybackEngine.class)
		return;

	for(FileMetaInfo fmi : files)
	{
		if(required_files.contains(fmi))
		{
			SerializableFile serializer = new SerializableFile(fmi._path);
			serializer.setListener(new SerializationProgressListener(sc, null));
			engine.sendFile(serializer);
		}
		else
			sc.finished(fmi._length); // already available on the engine
	}
  }

  /**
   * Each chunk read adds its byte count to the startup progress and re-sends the progress event
   * with this listener's message, which is null for all listeners created in this class.
   */
  static class SerializationProgressListener
	implements FileInputProgressListener
  {
	protected final StartupContext _context;
	public final String _working_message;

	public SerializationProgressListener(StartupContext sc, String msg)
	{
		_context = sc;
		_working_message = msg;
	}

	@Override
	public void bytesRead(int bytes_read, int total_bytes_read, long total_bytes)
	{
		_context.finished(bytes_read);
		_context.workingOn(_working_message);
	}
  }

  /**
   * Decides isDone and getPercentageDone while set; it is installed at start, replaced for
   * ramp-down or endTest and cleared after the test.
   */
  private TestCompletionMonitor _completion_monitor = null;

  private LiveUserDistributionMap _user_map = null;
  private ILiveTestPlan _live_test_plan;

  private EngineTestManager _engine_manager = null;
  private ServerTestManager _server_manager = null;
  /**
   * Chooses how new users are spread over engines and test cases; setUserDistributor can replace
   * it between tests.
   */
  private UserDistributors _user_distributor = UserDistributors.getCurrentUserDistributor();

  private LoadProfile _profile;
  volatile LoadtestResult _result;

  private Repository _repo; 
  
  private CommandThread _command_thread=new CommandThread();
  /**
   * Default limit, replaced from the privileges whenever a load profile is applied.
   */
  private long _iUserLimit=100000;       //total amount of web-clients
  
  private volatile int _iStatus=IDLE;
  private volatile boolean _halted;
  
  /**
   * Values of _iStatus, as returned by getStatus.
   */
  public static final int IDLE = 0;
  public static final int RUNNING = 1;
  public static final int INITIALIZING = 2;
  public static final int STOPPING = 3;

  private static final long serialVersionUID = 7281546508615612774L;

	/**
	 * Adjusts the number of users toward the requested count,
	 * distributing the new users across the engines.
	 */
	private class AddUsersExecutor
	{
		private long _adjust_users_to, _finish_time;

		public AddUsersExecutor(long adjust_users_to, long finish_time)
		{
			_adjust_users_to = Math.min(getUserLimit(), adjust_users_to);
			_finish_time = finish_time;
		}

		public void manageUsers()
		{
			long preexisting_users = _user_map.getTotalUsers();

			long users_to_add = _adjust_users_to - preexisting_users;
			if(users_to_add <= 0)
				return;

	 		if(_debug_users)
	 			Debug.log.out("distributeUsers(): trying to add " + users_to_add +
	 						   " users, currently have " +_user_map.getTotalUsers() );

			// Users that the distributor cannot place appear as unaccounted users in the result
			// and are handled at the end.
			if(users_to_add + LoadtestController.this._user_map.getTotalUsers() > LoadtestController.this._iUserLimit)
			{
				users_to_add = LoadtestController.this._iUserLimit - LoadtestController.this._user_map.getTotalUsers();
				if (_debug_users)
					Debug.log.out("  new users limited by the user limit (" + LoadtestController.this._iUserLimit +
								   "), adding " + users_to_add);
			}

			if(users_to_add == 0)
				return;

			if (_debug_users)
				Debug.log.out("LoadtestController.distributeUsers() - initial user distribution: \r\n" +
							   LoadtestController.this._user_map.toString() );

			UserDistributionResult result = LoadtestController.this._user_distributor.toUserDistributor().distributeUsers
					(new UserDistributionParameters(LoadtestController.this._user_map, (int)users_to_add ) );

			if (_debug_users)
				Debug.log.out("LoadtestController.distributeUsers() - distribution of new users: \r\n" +
							   result._users_to_add.toString() );

			//
			// If no users are running yet, start a single user first
			// and adjust the user distribution accordingly
			//
			if(LoadtestController.this._user_map.getTotalUsers() == 0)
			{
				UserDistributionMap first_user_allocation = new UserDistributionMap
						(LoadtestController.this._user_map.getNumEngines(), LoadtestController.this._user_map.getNumCases());

				// Stays at -1 when no cell of the new distribution has users, and then no first
				// user is started. The break leaves only the engine loop, so the test case loop keeps going.
				int first_user_engine_index = -1;
				int first_user_testcase_index = 0;
				// Example: with 3 users at test case 0, engine 1 and 2 users at test case 1,
				// engine 0, the first user goes to test case 1, engine 0.
				for(int tc = 0; tc < LoadtestController.this._user_map.getNumCases(); tc++)
				{
					for(int eng = 0; eng < LoadtestController.this._user_map.getNumEngines(); eng++)
					{
						int users = result._users_to_add.getUsers( new EngineIndex(eng), new TestcaseIndex(tc));
						if(users > 0)
						{
							first_user_engine_index = eng;

							first_user_testcase_index = tc;
							break;
						}
					}
				}

				if(first_user_engine_index >= 0)
				{
					first_user_allocation.addUsers(1, new EngineIndex(first_user_engine_index), new TestcaseIndex(first_user_testcase_index));
					// Moving one user out of the main distribution keeps the total equal to the
					// distributor's result.
					result._users_to_add.addUsers(-1, new EngineIndex(first_user_engine_index), new TestcaseIndex(first_user_testcase_index));

					//
					// The first user is given one second to start
					//
					LoadtestController.this._engine_manager.addUsersToEngines(first_user_allocation, 1000);
					LoadtestController.this._user_map.addUsers( first_user_allocation );
				}
			}

			LoadtestController.this._engine_manager.addUsersToEngines(result._users_to_add, _finish_time - System.currentTimeMillis());
			LoadtestController.this._user_map.addUsers( result._users_to_add );

			if (_debug_users)
				Debug.log.out("LoadtestController.distributeUsers() - new user distribution: \r\n" +
							   LoadtestController.this._user_map.toString() );

			// When some users could not be placed, each listener learns whether this happened
			// during the first ramp-up; after the first ramp-up a listener is removed once
			// notified, while on the initial ramp it stays registered.
			if(result._unaccounted_users > 0)
			{
				for(Iterator<CapacityLimitListener> i = _capacity_limit_listeners.iterator(); i.hasNext(); )
				{
					CapacityLimitListener l = i.next();

					l.capacityLimitReached(preexisting_users == 0);

					if(preexisting_users > 0)
						i.remove();
				}
			}
		}
	}

	public interface CapacityLimitListener
    {
    	public void capacityLimitReached(boolean is_initial_state);
    }

	/**
	 * Only sets a flag; the run loop applies the new subscriptions on its next tick.
	 */
	public void requestLiveMetricSubscriptionRefresh()
	{
		_live_metric_subscription_refresh_requested.set(true);
	}

	private final AtomicBoolean _live_metric_subscription_refresh_requested = new AtomicBoolean();

	/**
	 * Reads the TOTAL_USERS metric from the last sample of the test summary set, returning 0
	 * before any sample exists.
	 */
	public long getActiveUsers()
	{
		MetricSetDefinition summary_def = _result.getDefinition().getTestSummaryDefinition();
    	int users_metric = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
    	IMetricSet summary_set = _result.getMetricSetMap().getSet(summary_def.getSetId());

    	ISample last_sample = summary_set.getLastSample();
    	if(last_sample == null)
    		return 0;
    	Integer result = (Integer)last_sample.getMetric(users_metric);
    	return result.longValue();
	}

	public void addCapacityLimitListener(CapacityLimitListener listener)
	{  _capacity_limit_listeners.add(listener);	}

	/**
	 * Static, so registrations apply to every controller instance until setLoadtest replaces the
	 * list.
	 */
	private static List<CapacityLimitListener> _capacity_limit_listeners =  new ArrayList<>();

	public void setUserDistributor(UserDistributors known_distributor)
	{
		_user_distributor = known_distributor;
	}

	public UserDistributors getUserDistributor()
	{
		return _user_distributor;
	}

	/**
	 * Enables the user distribution logging in AddUsersExecutor.
	 */
	public static boolean _debug_users = DebugProperties.getDebugState("LoadtestController.add_users");

	//
	// Relative weights of the startup steps in the progress reporting
	//
	static final long SERVER_MONITORING_INIT_COMPLEXITY = 15;
	static final long CERTIFICATE_KEY_INIT_COMPLEXITY = 10;
	/**
	 * 60000 units per remote engine, reported as finished in prepareEngines once that engine is
	 * initialized.
	 */
	private static final long ENGINE_BASE_INITIALIZATION_COMPLEXITY = 60 * 1000;
	static final long SERVER_MONITORING_PREPARATION_COMPLEXITY = 25;
}
