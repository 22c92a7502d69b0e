package com.dalvinia.analyzer.replay;

import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.SyntheticUserState;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.awt.Robot;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.ListObserver;

/*
 * Provides an API for replaying a recorded testcase in real time.
 */
public class Replayer implements VUEventListener, RepositoryListener, TestcaseFactory {
	
	private Replayer() {
	}

	/** Indicates whether a replay is currently in progress.
     * @see #play()
     * @see #isStopped()
     * @see #pause()
     */
	public boolean isPlaying() {
		return _playing;
	}
	
	/** Indicates whether the replay is currently paused. */
	public boolean isPaused() {
		return _paused;
	}
	
	public boolean isStopped() {
		// True before the first start as well, because no virtual user exists until start() builds
		// one.
		if (_stopped || _vuser == null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/*
	 * Implements {@link TestcaseFactory#getCurrentTestcase()}
	 */
	public HTTPTestCase getCurrentTestcase() {
		HTTPTestCase testcase = null;
		if (isPlaying()) {
			testcase = getReplayTestcase();
		}
		return testcase;
	}

	/**
	 * Implements {@link TestcaseFactory#addFactoryListener(TestcaseFactoryListener)}
	 */
	public void addFactoryListener(TestcaseFactoryListener listener) {
		_factory_listeners.addTarget(listener);
	}
	
	/** 
	 * Implements {@link TestcaseFactory#removeFactoryListener(TestcaseFactoryListener)}
	 */
	public void removeFactoryListener(TestcaseFactoryListener listener) {
		_factory_listeners.removeTarget(listener);
	}
    
	/*
	 * Implements {@link TestcaseFactory#addTransactionListener(TransactionListener)}
	 */
	public void addTransactionListener(TransactionListener listener) {
		_transaction_listeners.addTarget(listener);
	}
	
	/** 
	 * Implements {@link TestcaseFactory#removeTransactionListener(TransactionListener)}
	 */
	public void removeTransactionListener(TransactionListener listener) {
		_transaction_listeners.removeTarget(listener);
	}
	
	
	/*
	 * Creates a testcase and virtualuser, for play using the specified mode.
	 */
	private IVirtualUser start(ReplayMode mode) throws IOException, ReplayValidationFailure {
		// Record the replay in the usage log once per started replay.
		logUsage();
		
		if (_debug_progress) {
			Debug.log.out("Replayer.start()");
		}
		
		// Clean up the testcase in preparation for replay
		TestcasePreparation.prepareForReplay(_testcase);
		
    	_playing = true;
    	_stopped = false;
    
    	String new_name = null;
    	_replay = null;
    	if (_testcase instanceof HTTPTestCase) {
    	    HTTPTestCase testcase = (HTTPTestCase) _testcase;
        	String new_name_base = DateUtil.toTimeDateString(new Date())
        	+ " " + TextFactory.getText("replay");
        	new_name = new_name_base;
        	int count = 1;
        	
        	// Picks the first free name. If "<time> replay" is taken, the next try is "<time>
        	// replay [2]", then "[3]"; count is bumped before its first use, so "[1]" is never
        	// produced.
        	while (testcase.replayExists(new_name)) {
        		count++;
        		new_name = new_name_base + " [" + count + "]";
        	}
        	
        	// Create the new test:
        	_replay_testcase = new HTTPTestCase(new_name);
        	// The replay testcase keeps the source testcase's duration goal.
        	_replay_testcase.setDefaultDurationGoal(testcase.getDefaultDurationGoal());
        	
        	_replay = testcase.addReplay(_replay_testcase);
        	_last_completed_page = null;
    	}
    	
		
		////////////////////////////////////////////////////////
		// Construct a Loadtest:
		LoadProfileEntry profileentry = new LoadProfileEntry(this._testcase);
		profileentry.setThinkTimeGenerator(this._ttg);
		profileentry.setSpeed(this._network_speed);
    	
    	// If no specific spec has been configured, use the default:
    	BrowserSpecification browser_spec = _browser_spec;
    	if (browser_spec == null) {
    		// Only reached if setBrowserSpecification was given null, since the field starts out
    		// as a Chrome spec.
    		browser_spec = new BrowserSpecification(BrowserConfigurationManager.getInstance().getDefaultBrowser());
	    }
		
		// A one-entry profile. That is why get(0) below picks the only profile entry definition.
		LoadProfile load_profile = LoadProfile.prepareSingleEntryProfile(
				"replay profile", profileentry, getProvider().getParameterSetProvider());
		load_profile.setDefaultBrowserSpec(browser_spec);
		
		load_profile.prepareForTest();
		_results = new LoadtestResult(load_profile);
		// _replay is only set for HTTP testcases, so browser testcases get no result attached
		// here.
		if (_replay != null) {
			_replay.setResult(_results);
		}
		
		// Contruct a user context for the virtual user:
    	UserContext context = profileentry.createUserContext(null, mode);
    	context.setReplayContext(new ReplayContext());
    	context.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);
    	
    	VUGroup vugroup = new VUGroup();
    	vugroup.setFileContentProvider(
    			UploadFileManager.findFileUsages(load_profile, this._repository).loadContentProvider());
    	_vugroup = vugroup;
    	
    	// The accumulator shares the replay context of the user context built above, so metrics
    	// follow this virtual user.
    	_accumulator = new VUMetricsAccumulator(new VUConfigurationData(_results), context.getReplayContext(), null);
    	ProfileEntryMetricSetDefinition profile_entry_setdef 
    		= _results.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);
    	
    	if (_testcase instanceof HTTPTestCase) {
	    	if (_overridden_user_state_implementation == null) {
	    		_vuser = new VirtualUser(_vugroup, context, getProvider(), profile_entry_setdef, _accumulator, constructGlobalConstants());
	    	}
	    	else {
	    		// Used for testing
	    		_vuser = new VirtualUser(_vugroup, context, getProvider(), profile_entry_setdef, _accumulator, _overridden_user_state_implementation);
	    	}
    	}
    	else {
    		if (_testcase instanceof SteppedTestcase) {
    			_vuser = new SteppedBrowserVirtualUser(_vugroup, profile_entry_setdef, profileentry.getBrowserSpecification(), context, getProvider(), _accumulator);
    		}
    	}
    	
    	// Add results tracking after the VU is constructed
    	_errors = new ReplayErrorCapture(_vuser);
		_vuser.addVUEventListener(Replayer.this);
    	
    	// Replay threads are daemons, so a running replay does not keep the JVM alive.
    	_vugroup._threads.setDaemon(true);
    	
    	// Listeners are told before the builder is attached and before the start time is stamped.
    	_listener.aboutToStartReplay();
    	if (_vuser instanceof VirtualUser) {
    		_testcase_builder = new VUTestcaseBuilder((VirtualUser) _vuser, _replay_testcase);
    	}

    	// One timestamp feeds both the result and the accumulator, so durations computed in
    	// collectSample line up.
    	long start_time = System.currentTimeMillis();
    	_results.setStartTime(start_time);
    	_accumulator.setStartTime(start_time);
    	
    	if (_debug_progress) {
    		Debug.log.out("Replayer.start() - ready to replay testase " + new_name);
    	}
    	
    	// For non-HTTP testcases the testcase passed here is null or left over from an earlier
    	// HTTP replay.
    	_factory_listener.testcaseStarted(this, _replay_testcase);
    	
    	return _vuser;
	}
	
	
	private void logUsage() {
		if (_usage_logging_enabled) {
			if (_testcase instanceof BrowserTestcase) {
				UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_RB);	
			}
			else {
				UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY);
			}
			if (_testcase.hasDataSourceAuthor(HumanDataSourceAuthor.class)) {
				UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_WITH_DATASET);
			}	
		}
	}
	
	public void setUsageLoggingEnabled(boolean enable) {
		_usage_logging_enabled = enable;
	}
	
	public void play() throws IOException, ReplayValidationFailure {
		if (_debug_progress) {
			Debug.log.out("Replayer.play()");
		}
		// Start a new (paused) testcase if required
		if (_stopped || _vuser == null) {
			// After a stop, play() builds a new virtual user and a new replay testcase. After a
			// pause it resumes the same one.
			_vuser = start(_replay_mode);
		}
		
		// Set the user context accordingly:
		if (_fast_mode) {
			// The think time choice is re-applied on every play, so toggling fast mode takes
			// effect on the next resume.
			_vuser.getUserContext().setThinkTimeGenerator(new NoTTG());
		}
		else {
			_vuser.getUserContext().setThinkTimeGenerator(_ttg);
		}

		// Re-apply the user context to the virtual user:
		_vuser.setUserContext(_vuser.getUserContext());
		// pause() switches the mode to SINGLE_URL, so the configured play mode has to be restored
		// on each play.
		_vuser.getUserContext().setPlayMode(_play_mode);
		
		if (this.isPaused()) {
			_paused = false;
		}
				
		
		if (_tabber != null) {
			_tabber.execute();
		}
		_vuser.play();
	}
	
	
	/** Pauses the replay (indirectly through the Virtual User) */
	public void pause() {
		if (_debug_progress) {
			Debug.log.out("Replayer.pause()");
		}
		
		// Switch to single-URL mode so the VU pauses after the current step
		_vuser.getUserContext().setPlayMode(PlayMode.SINGLE_URL);
		// and cut short any think time in progress
		_vuser.abortThinkTime();
	}

	
	/** Will request the replay to stop as soon as possible.
 	 * The {@link ReplayerListener#replayStopped()}
 	 * notifications are sent to all listeners when the full stop is complete.
 	 */
	public void requestStop() {
		if (_debug_progress) {
			Debug.log.out("Replayer.requestStop()");
		}
		
		// Does nothing when idle or already stopped. The actual stop finishes later, through the
		// stop() callback.
		if (!_stopped && _vuser != null) {
			_vugroup.initiateStop();
		}
	}
	
	/* Marks the testcase as complete, and cleans up the replayer status so that it 
	 * can be reused. */
	private void finish(long end_time) {
		// The final sample is taken before the stop time is stored. Clearing _vuser and setting
		// _stopped makes the next play() start a fresh replay.
		collectSample(end_time);
		_results.setStopTime(end_time);
		
		_playing = false;
		_paused = false;
		_stopped = true;
		_vugroup = null;
    	_vuser = null;
		_errors = null;
		// finish() runs inside an update scheduled on this updater, so disposing it comes after
		// that update.
		if (_testcase_builder != null) {
			_testcase_builder.getUpdater().dispose();
		}
		_testcase_builder = null;
	}

	
	/* Called at the very end of the replay - finalizes any metrics updates that need
	 * to happen. */
	public void collectSample(long end_time) {
		// For example, a start at 1000 ms and an end at 61000 ms give a duration of 60000 ms.
		long duration = end_time - this._results.getStartTime();
		VUSampler sampler = new VUSampler(duration, _accumulator);
		EngineSampleList samples = sampler.sampleNow(duration);
		
	    // The shared metric lock is held only while the samples are merged into the result's
	    // metric sets.
	    synchronized (MetricStorageService.getModificationLock()) {
			// Add the samples to the results:
			samples.addSamplesToMetricSets(this._results.getMetricSetMap());	    	
	    }
	}
	
	public void setFastMode(boolean fast) {
		_fast_mode = fast;
	}
	
	public void setReplayMode(ReplayMode mode) {
		_replay_mode = mode;
	}
	
	public IVirtualUser getVirtualUser() {
		return _vuser;
	}
	
	
	public void setTestcase(Repository repository, ITestcase testcase) {
		// Must run before _testcase is assigned, because setRepository compares the incoming
		// testcase with the previous one.
		setRepository(repository, testcase);
		_testcase = testcase;
	}

	private void setRepository(Repository repository, Object testcase) {
		// The listener is moved only when the repository actually changes, so the same repository
		// is never registered twice.
		if (this._repository != repository) {
			if (_repository != null) {
				_repository.removeRepositoryListener(this);
			}
			repository.addRepositoryListener(this);
		}
		if (_debug_progress) {
			Debug.log.out("Replayer.setTestcase() - " + repository.getFilePath() + " " + testcase);
		}
		
		// Automatically clear the parameter provider if the repository or testcase has changed:
		if (repository != _repository
			|| testcase != _testcase
		) {
			_provider = null;
			// Update the client certificate provider with the new repository:
			ClientCertificateManager.getInstance()
				.setDatasets(repository.getDatasetList());
		}
		
		// Assigned last, because the checks above compare against the previous repository.
		_repository = repository;		
	}
	
	
	public ITestcase getTestcase() {
		return _testcase;
	}
	
	public Repository getRepository() {
		return _repository;
	}
	
	public LoadtestResult getResult() {
		return _results;
	}
	
	
	private ParameterProvider getProvider() {
		// A new provider is built when none exists, on every call when "remember dataset state" is
		// off, or when any dataset changed after the last build.
		if (_provider == null
				|| ! SystemProperties.getInstance().isRememberDatasetStateEnabled()
				|| isProviderRefreshRequired()
			) {
			_provider = new ParameterProvider(new ParameterSetProvider(this._repository.getDatasetList(), false));
			_last_provider_refresh = System.currentTimeMillis();
		}
		return _provider;
	}
	
	
	private boolean isProviderRefreshRequired() {
		Iterator iterator = this._repository.getDatasetList().iterator();
		DataSet set;
		while (iterator.hasNext()) {
			set = (DataSet) iterator.next();
			// Strictly later. A dataset modified in the same millisecond as the last refresh does
			// not trigger a rebuild.
			if (set.getLastModified() > this._last_provider_refresh) {
				return true;
			}
		}
		return false;
	}

	
	// Provides a hook into the reset of test parameters, if they have been 
	// used already prior to replay.  Automatically invoked if the 
	// testcase is changed.
	public void resetParameterProvider() {
		_provider = null;		
	}
	
	
	/** Gets the replay testcase that was constructed as a result
	 * of the play.  Only valid after a testcase replay has been
	 * initiated.  
	 */
	public HTTPTestCase getReplayTestcase() {
		return _replay_testcase;
	}
	
	
	/** Gets the replay that was constructed as a result of the play.  
	 * Only valid after a testcase replay has been initiated.
	 */
	public HTTPTestCaseReplay getReplay() {
		return _replay;
	}
	
	
	/** Is the user thinking? */
	public boolean isThinking() {
		if (_vuser == null) {
			return false;
		}
		return _vuser.isThinking();
	}
	
	
	/** Adds a listener/observer to the list of those that will be notified when 
	 * replays are run. */
	public void addReplayerListener(ReplayerListener listener) {
		this._listener_manger.addTarget(listener);
	}
	
	public void removeReplayerListener(ReplayerListener listener) {
		this._listener_manger.removeTarget(listener);
	}
	
	
	// Implements the ReplayerListener interface.  Used so that we can send 
	// the events out efficiently using the MethodDispatcher.
	private MethodDispatcher _listener_manger = new MethodDispatcher(ReplayerListener.class);      
    
    /**
     * Calls on this proxy are forwarded to every registered ReplayerListener.
     */
    protected ReplayerListener _listener = (ReplayerListener) MethodDispatcher.getImplementation(_listener_manger);
    
    private static Replayer REPLAYER_INSTANCE = null;
    
    /**
     * The singleton is created lazily under the class lock. The repository-list observer is
     * registered only once, with it.
     */
    public static synchronized Replayer getInstance() {
    	if (REPLAYER_INSTANCE == null) {
    		REPLAYER_INSTANCE = new Replayer();
    		
    		RepositoryManager.getInstance().getRepositoryList().addObserver(new ListObserver() {

				public void error(List list, String message, int max_size) {
				}

				public void elementReplaced(List list, int index) {
				}

				public void elementRemoved(List list, Object element, int index) {
					// If the repository in use is removed from the list, the reference is dropped
					// and any running replay is asked to stop.
					if (element == REPLAYER_INSTANCE._repository) {
						REPLAYER_INSTANCE._repository = null;
						REPLAYER_INSTANCE.requestStop();
					}
				}

				public void elementsAdded(List list, int start_index, int num_added) {
				}

				public void elementsRemoved(List list) {
				}

				public void elementsRemoved(List list, Collection objects) {
				}

				public void elementsRetained(List list, Collection objects) {
				}
    		});
    	}
    	
    	return REPLAYER_INSTANCE;
    }
    
    
    /**
     * This instance is not hooked to the repository list, unlike the one from getInstance().
     */
    public static Replayer createTestReplayer() {
    	return new Replayer();
    }
    
    
    /**
     * Valid only between start and finish. _errors is null before the first replay and again after
     * finish().
     */
    public List<com.aldelix.util.Error> getReplayErrors() {
    	return _errors.getErrors();
    }


    // The list of TestcaseFactoryListeners, used to support the implementation of the
    // TestcaseFactory interface
	private final MethodDispatcher _factory_listeners = new ConcurrentMethodDispatcher(TestcaseFactoryListener.class);
	/**
	 * Notifications go out through the concurrent dispatcher to all factory listeners.
	 */
	private final TestcaseFactoryListener _factory_listener
		= (TestcaseFactoryListener) MethodDispatcher.getImplementation(_factory_listeners);


	// The datamodel for the replay //////////////////////////////////////
	
    volatile Repository _repository;
    private ITestcase _testcase;
    private HTTPTestCase _replay_testcase;
    private HTTPTestCaseReplay _replay;
    private NetworkSpeedSetting _network_speed = NetworkSpeedSettingManager.getInstance().getReplayDefaultSetting();
    private ThinkTimeGenerator _ttg = ThinkTimeGenerator.getDefaultGenerator();
    volatile boolean _playing = false;
    volatile boolean _paused = false;
    volatile boolean _stopped = true;
    private boolean _fast_mode = false; 
    private ReplayMode _replay_mode = ReplayMode.INTERACTIVE;
    private Object _last_completed_page = null;
    private PlayMode _play_mode = PlayMode.SINGLE_URL;
    private IVirtualUser _vuser = null;
    VUGroup _vugroup = null;
    private BrowserSpecification _browser_spec = new BrowserSpecification(BrowserType.Chrome);
    private UserState _overridden_user_state_implementation = null;
    private ParameterProvider _provider;
    private long _last_provider_refresh;
    
    //////////////////////////////////////////////////////////////
    
    public static boolean _debug_progress = DebugProperties.getDebugState("Replayer.progress");

    // The results of the replay.  Explicitly created to make them available to 
    // any objects that may be waiting for the results.
    private LoadtestResult _results;
    
    // The list of errors in this replay - tracked over the whole replay:
    private ReplayErrorCapture _errors;
    
    // To capture the replay testcase from the execution of the replay:
    private VUTestcaseBuilder _testcase_builder;
    
    private VUMetricsAccumulator _accumulator;
    

    // Relays transaction events out to any listeners while the replay is running.
	private final MethodDispatcher _transaction_listeners = new ConcurrentMethodDispatcher(TransactionListener.class);      
    private final TransactionListener _transaction_listener 
    	= (TransactionListener) MethodDispatcher.getImplementation(_transaction_listeners);

    
    private boolean _usage_logging_enabled = true;
    
    /* Simple class that attempts to bring focus to the browser window used for 
     * playing back. */
    class PrePlayAltTabber {
    	public void execute() {
    		if (_first) {
    			_first = false;
    			return;
    		}
    		try {
    			Robot robot = new Robot();
    			robot.keyPress(java.awt.event.KeyEvent.VK_ALT);
    			robot.keyPress(java.awt.event.KeyEvent.VK_TAB);
    			robot.delay(20);
    			robot.keyRelease(java.awt.event.KeyEvent.VK_TAB);
    			robot.keyRelease(java.awt.event.KeyEvent.VK_ALT);
    			robot.delay(20);
    		}
    		catch (Exception e) {
        		Debug.log.out("SteppedBrowserVirtualUser$PrePlayExecutor.execute()",e);
    		}
    	}
    	
    	private boolean _first = true;
    }
    private PrePlayAltTabber _tabber = null;

	/**
	 * The virtual user's think-time state is relayed to the replayer listeners.
	 */
	public void thinking(boolean thinking) {
		this._listener.isThinking(thinking);
	}


	public void bcStarted() {
		// ignore
	}
	
	public void started() {
		if (_debug_progress) {
			Debug.log.out("Replayer.started()");
		}
		// A start or resume event clears the paused state.
		_paused = false;
		_listener.replayStarted();
	}
	
	public void paused() {
		if (_debug_progress) {
			Debug.log.out("Replayer.paused()");
		}
		// The paused flag is set only from this virtual user event.
		_paused = true;
    	_listener.replayPaused();
	}
	
	public void stop() {
		if (_vuser == null) {
			return;
		}

		if (_debug_progress) {
			Debug.log.out("Replayer.stopped()");
		}
		// Captured now, so work queued on the updater does not stretch the measured duration.
		final long end_time = System.currentTimeMillis();
		// Detached first, so no more events from this virtual user arrive while the stop is
		// finishing.
		_vuser.removeVUEventListener(Replayer.this);

		if (_testcase_builder != null) {
	    	// Update the stopped status through the testcase updater, after its pending updates
	    	_testcase_builder.getUpdater().scheduleUpdate(new TestcaseUpdate(null) {
	    		public void update(HTTPTestCase replay_testcase) {
	    			finish(end_time);
	    			// In case there are any outstanding asynchronous notifications for the last transaction, call a 
	    			// flush to ensure that they get completed:
	    			try {
		    			// Waits at most 30 seconds and then continues even if the flush is not
		    			// done.
		    			boolean flushed = MetricStorageService.getFlusher().finish(30, TimeUnit.SECONDS);
		    			if (!flushed) {
		    				Debug.log.out("Replayer.stopped - MetricStorageService taking too long to "
		    						+ "flush sample notification events (waited 30 seconds)");
		    			}
	    			}
	    			catch (InterruptedException ie) {
	    				Debug.log.out("Replayer.stopped - interrupted while waiting for MetricStorageService to flush", ie);
	    			}
	    			// Completion is announced only after finish() and the flush attempt, so
	    			// listeners see the final metrics.
	    			_factory_listener.testcaseCompleted(Replayer.this, replay_testcase);
	    			_listener.replayStopped();
	    		}
	    	});
		}
		else {
			finish(end_time);
			_listener.replayStopped();
		}

	}

	
	public void bcEnded(boolean complete) {
		if (_debug_progress) {
			Debug.log.out("Replayer.bcEnded()");
		}

		// Update the session log if necessary:
		if (_usage_logging_enabled) {
			if (this.getInstance().getVirtualUser() instanceof VirtualUser) {
				// A success is counted only for a complete run with no recorded errors. No _replay
				// at all counts as no errors.
				if (complete 
						&& (_replay == null || _replay.getResult().getErrors().size() == 0)
					) {
					UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_SUCCESS);
				}				
			}
			else {
				if (getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser) {
					if (((SteppedBrowserVirtualUser) this.getInstance().getVirtualUser()).getReplay().getErrors().size() == 0) {
						UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_RB_SUCCESS);
					}
				}				
			}
		}
	
		// Only HTTP virtual users trigger a stop when the business case ends. Stepped browser
		// users are left to stop on their own.
		if (_vuser instanceof VirtualUser) {
			// The "complete" variable is ignored - after the replay ends, 
			// we just want to request a stop.
			requestStop();
		}
		
	}

	
	public void loopStarted() {
		// ignore at this point
	}
	
	public void loopEnded(boolean complete) {
		// ignore at this point
	}
	
	
	public void pageStarted(Object id) {
		// ignore at this point
	}
	
	public void pageEnded(Object id, boolean complete) {
		if (_debug_progress) {
			Debug.log.out("Replayer.pageEnded()");
		}
		// Kept for getLastCompletedPage(). start() resets it for HTTP replays.
		_last_completed_page = id;
    	_listener.pageCompleted(id);
	}
	
	public void errorRecorded(com.aldelix.util.Error error) {
		// ignore
	}

	
	// Also implements the TransactionListener interface, relaying 
	// transaction events to the registered listeners - 
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
		_transaction_listener.requestStarted(txn, handler);
	}
	
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
		_transaction_listener.requestCompleted(txn, handler);				
	}

	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
		_transaction_listener.responseStarted(txn, handler);				
	}
	
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
		_transaction_listener.responseCompleted(txn, handler);				
	}

	
	public void transactionFailure(HttpTransaction txn, 
			ChannelConnectionHandler handler, com.aldelix.util.Error error) {
		_transaction_listener.transactionFailure(txn, handler, error);				
	}
	
	public void transactionRestartedForCAN(HttpTransaction txn, 
			ChannelConnectionHandler handler) {
		_transaction_listener.transactionRestartedForCAN(txn, handler);
	}


	public void connectionInitiated(ChannelConnectionHandler handler) {
		// not used at this time
	}

	public void connectionOpened(ChannelConnectionHandler handler) {
		if (_debug_progress) {
			Debug.log.out("Replayer.connectionOpened()");
		}
	}

	public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error reason) {
		if (_debug_progress) {
			Debug.log.out("Replayer.connectionClosed()");
		}
	}


	public void setPlayMode(PlayMode mode) {
		_play_mode = mode;
		// Applied to a running replay immediately. It is also re-applied on every play().
		if (_vuser != null) {
			_vuser.getUserContext().setPlayMode(mode);
		}
	}

	public void setNetworkSpeed(NetworkSpeedSetting setting) {
		_network_speed = setting;
		if (_vuser != null) {
			// A running replay gets the new incoming bandwidth limit at once.
			_vuser.getUserContext().getNetworkContext().setIncomingBandwidthLimit(_network_speed);
		}
	}

	public void setThinkTimeGenerator(ThinkTimeGenerator setting) {
		// Picked up on the next play(), not by a replay already in progress.
		_ttg = setting;
	}
	
	/* Used primarily for testing - overrides the user state implementation, to facility
	 * unit testing. */ 
	public void overrideUserStateImplementation(UserState impl) {
		_overridden_user_state_implementation = impl;
	}
	
	
	public Object getLastCompletedPage() {
		return _last_completed_page;
	}


	/* From RepositoryListener */
	public void itemAdded(Repository repo, Object item) {
		if (item instanceof DataSet) {
			resetParameterProvider();
		}
	}
	public void itemRemoved(Repository repo, Object item) {
		if (item instanceof DataSet) {
			resetParameterProvider();
		}
	}
	
	
	// This "synthetic" state handles the creation of a global constant for 
	// the interactive mode
	private IContextualUserState constructGlobalConstants() {
		// The name is the current date and time in the default locale's format.
		String loadtest_name = DateFormat.getDateTimeInstance().format(new Date());
		ContextualUserStateFacade state = new ContextualUserStateFacade(new SyntheticUserState());
		// The variable is seeded only for HTTP replays that are not using an overridden user
		// state.
		state.setUserVariable("$current_loadtest_name", loadtest_name);
		return state;
	}

	// Set before starting the replay
	public void setBrowserSpecification(BrowserSpecification browser_spec) {
		_browser_spec = browser_spec;
	}
	
	
}
