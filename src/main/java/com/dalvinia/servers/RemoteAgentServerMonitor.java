/*
 * Monitors a server through a remote agent: the agent's version and idleness are checked first,
 * then a daemon collector thread drains a queue of commands and waits for live samples. Definition
 * reloads, test preparation, test start, stop joins and pause controllers are all queued as
 * commands. This lets the agent calls they make run on that one thread in submission order, ahead
 * of each live-sample wait. Starting a test spawns a second transporter that streams test samples
 * and errors into storage, then merges the agent's performance and diagnostic logs. The agent stub
 * is cached under a lock and cleared on RemoteException so that later access looks it up again.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.agent.server.ServerError;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.RecordErrorEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.datamodel.metrics.operation.WrappedSampleSaveEvent;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadGroupController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class RemoteAgentServerMonitor extends ServerMonitor {
	/**
	 * Validation runs before the transporter is built, and the SampleTransporter constructor calls
	 * checkAgent, so an unreachable agent makes construction fail. Pushing the counter
	 * configuration is best effort: a failure here is only logged.
	 */
	public RemoteAgentServerMonitor(RemoteAgentServerMonitorConfiguration config) throws RemoteException, NotBoundException, MonitorValidationException {
		super(config);
		InetSocketAddress addy = config._address;
		_agent_address = addy;
		validateApplication(config);
		_sampler = new SampleTransporter(addy);
		try {
			updateConfiguration(getAgent());
		} catch (Exception ex) {//not the end of the world if the agent is busy
			Debug.log.out("RemoteAgentServerMonitor - ", ex);
		}
	}

	/**
	 * The version the agent reports is stored on the configuration before the comparison, so it is
	 * recorded even when validation then fails; a mismatch throws unless system properties allow
	 * bypassing the check.
	 */
	public static void validateApplication(RemoteAgentServerMonitorConfiguration config) throws RemoteException, NotBoundException, MonitorValidationException {
		IAgentApplication app = config.getApplicationControl();
		SystemProperties sysprops = SystemProperties.getInstance();
		Version vExpected = sysprops.getEngineVersion();
		Version vFound = new Version(AgentApplication.getVersion(app));
		config.setVersion(vFound);
		if (!vExpected.equals(vFound) && !sysprops.mayBypassServerAgentVersionCheck())
			throw new MonitorValidationException(TextFactory.getText("MonitorValidationException.wrongversion", new Object[]{vExpected.toString(), vFound.toString()}));

		validateApplicationIdle(app);
	}

	public static void validateApplicationIdle(IAgentApplication app) throws RemoteException, MonitorValidationException {
		if (!app.isIdle())
			throw new MonitorValidationException(TextFactory.getText("MonitorValidationException.not_idle"));
	}
        
	@Override
	protected int disable() {
		// Clearing the field first makes SampleTransporter.isActive false for the running
		// collector, so it leaves its loop at the next check; the interrupt wakes it if it is
		// sleeping in a retry delay.
		Thread sampler = _active_transporter_thread;
		_active_transporter_thread = null;
		if (sampler != null)
			sampler.interrupt();
		return super.disable();
	}
	
	/**
	 * The definition set is fetched remotely before taking the model lock and is then applied
	 * under it. Restamping of the elapsed-time metric is enabled only for a
	 * ConfigurableLiveService; -1 turns it off.
	 */
	protected void reloadDefinitions() throws RemoteException, NotBoundException {
		MetricSetDefinition server_def = getAgent().getConfiguration().getDefinitions();
		synchronized (getModelModificationLock()) {
			updateMetricDefinitions(_manager.getActiveService(), server_def.getDefinitionList(), server_def.getSetId());
			if (_manager.getActiveService() instanceof ConfigurableLiveService)
				_restamp_definition_index = server_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			else
				_restamp_definition_index = -1;
		}
	}

	@Override
	protected void updateMetricDefinitions(LiveMetricService service) {
		// Deferred to the collector thread so the remote fetch is ordered with the other agent
		// calls; the service argument is not used, and retrieveSample passes null.
		_sampler.queueCommand(new SampleTransporterCommand() {
			public void execute() throws Exception {
				reloadDefinitions();
			}
		});
	}

	@Override
	protected void pauseSampleCollection(MonitorPauseController pauser) {
		// The pause controller runs as a queued command, so a collector must be running to execute
		// it; isReadyToStartTest reports false while it is still queued.
		_sampler.queueCommand(pauser);
		resumeSampleCollection();
	}

	@Override
	protected void resumeSampleCollection() {
                Thread t = _active_transporter_thread;
                // A new collector is created only when none exists or the last one died. The field
                // is set before start() so the new thread sees itself as active on its first
                // isActive check.
                if (t == null || !t.isAlive()) {
			t = new Thread(_manager.getThreadGroup(), _sampler, new StringBuilder("Remote Agent (").append(_configuration.getHost()).append(") Sample Collector").toString());
			t.setDaemon(true);
			_active_transporter_thread = t;
			t.start();
		}
	}

	@Override
	protected void prepareForTest(ServerTestManager stm) {
		super.prepareForTest(stm);
		_sampler.queueCommand(
			new SampleTransporterCommand() {
				public void execute() throws Exception {
					String testname;
					UUID testid;
					int metric_set_id;
					Duration test_sample_interval;
					// Test values are copied under the model lock so the remote calls below run
					// without holding it.
					synchronized (getModelModificationLock()) {
						LoadtestResult result = _manager.getActiveService().getTest();
						testname = result.getName();
						testid = result.getTestId();
						metric_set_id = getCurrentDefinitions().getSetId();
						LoadProfile profile = result.getLoadProfile();
						test_sample_interval = profile.getSamplePeriodDuration();
					}
					IServerMonitorAgent agent = getAgent();
					try {
						// Counters are re-sent before the agent prepares. If the agent reports
						// that it is logging, the definitions are marked as not yet merged. The
						// finally block clears the cached stub, so the next getAgent looks the
						// agent up again.
						updateConfiguration(agent);
						boolean logging = agent.prepareForTest(testname, testid, metric_set_id, test_sample_interval);
						if (logging) {
							synchronized (getModelModificationLock())
							{
								getCurrentDefinitions().setMergeCompleted(Boolean.FALSE);
							}
						}
					} finally {
						dropAgent();
					}
				}
			}
		);
	}

	private void updateConfiguration(IServerMonitorAgent agent)
			throws PerformanceMonitorException, IOException {
		
		List<? extends CounterDescriptor> counters;
		// Advanced mode requests every predefined counter; otherwise only the license-independent
		// subset is sent.
		if (getAdvancedMode()) {
			counters = PredefinedCounterDescriptor.COUNTERS;
		}
		else counters = PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS;
		MonitorConfiguration config = new MonitorConfiguration(getHostName());
		config.getCounters().addAll(counters);
		config.suppressUnsupportedCounters(true);
		agent.setConfiguration(config);
	}

	@Override
	protected void startTest() {
		_sampler.queueCommand(
			new SampleTransporterCommand() {
				public void execute() throws Exception {
					long starttime;
					synchronized (getModelModificationLock()) {
						LoadtestResult results = _manager.getActiveService().getTest();
						starttime = results.getStartTime();
					}
					int id_call_init = getExpectedSampleId();
					// The delay is the planned start time minus now: a start 2500 ms ahead gives a
					// 2500 ms Duration. The expected id before the call and the id the agent
					// returns are both passed to elapsedTimeBaseReset.
					int id_call_complete = getAgent().startTestIn(
								id_call_init,
								new Duration(starttime - System.currentTimeMillis(), Duration.Unit.MILLISECONDS));
					elapsedTimeBaseReset(id_call_init, id_call_complete);
					ServerTestManager stm = _manager.getTestManager();
					Thread t = stm.getThreadFactory().newThread(new TestDataSampleTransporter(stm));
					t.setName(new StringBuilder("Server Agent Test Sample Transporter for ").append(getHostName()).toString());
					t.start();
				}
			}
		);
	}

	@Override
	protected void stopTest() {
		// Stopping runs on its own low-priority daemon thread so the caller is not blocked. The
		// queued join makes the collector wait for the stopper before running any later command.
		Thread stopthread = new Thread(_manager.getThreadGroup(), new AgentStopper(this), new StringBuilder("Remote Agent (").append(_configuration.getHost()).append(") Stopper").toString());
		stopthread.setPriority(2);
		stopthread.setDaemon(true);
		stopthread.start();
		_sampler.queueCommand(
			new SampleTransporterCommand() {
				public void execute() throws Exception {
					stopthread.join();
				}
			}
		);
	}

	@Override
	public boolean isReadyToStartTest() {
		if (!super.isReadyToStartTest())
			return false;
		ServerTestManager stm = _manager.getTestManager();
		SampleTransporterCommand pauser = null;
		if (stm != null)
			pauser = stm.getPauseController();
		// A pause controller still in the queue means the collector has not executed it yet, so
		// the test cannot start.
		if (pauser != null && _sampler.hasCommandQueued(pauser))
			return false;
		return true;
	}

	@Override
	protected void saveLastSample(Long adjusted_elapsed_time) {
		//intentionally empty: samples are not stored here
	}

	int getRestampDefinitionIndex() {
		return _restamp_definition_index;
	}

	//lazy agent getter
	IServerMonitorAgent getAgent() throws RemoteException, NotBoundException {
		// The lookup happens on first use or after dropAgent or handleError cleared the stub; the
		// lock makes concurrent callers share one stub.
		synchronized(_agent_access_lock) {
			if (_agent == null)
				_agent = ServerMonitorAgent.getMonitorAgent(getRemoteAgentConfiguration());
			return _agent;
		}
	}

	IServerMonitorAgent peekAgent() {
		synchronized(_agent_access_lock) {
			return _agent;
		}
	}

	void dropAgent() {
		synchronized(_agent_access_lock) {
			_agent = null;
		}
	}

	@Override
	protected boolean handleError(Exception ex) {
		// Only a RemoteException discards the cached stub, forcing a new lookup; the base class's
		// return value still decides whether an error is emitted.
		boolean emit = super.handleError(ex);
		synchronized(_agent_access_lock) {
			if (ex instanceof RemoteException)
				_agent = null;
		}
		return emit;
	}

	public boolean getAdvancedMode() {
		return getRemoteAgentConfiguration().getAdvancedMode();
	}

	RemoteAgentServerMonitorConfiguration getRemoteAgentConfiguration() {
		return (RemoteAgentServerMonitorConfiguration)_configuration;
	}

	/**
	 * Identifies the one collector thread allowed to run. It is volatile because disable and
	 * resumeSampleCollection write it from other threads while the collector reads it.
	 */
	volatile Thread _active_transporter_thread = null;
	/**
	 * Written in reloadDefinitions and read by the collector in refreshExpectedParameters, both
	 * under the model lock.
	 */
	private int _restamp_definition_index = -1;
	final SampleTransporter _sampler;

	private IServerMonitorAgent _agent = null;
	final InetSocketAddress _agent_address;
	private final Object _agent_access_lock = new Object();

	abstract class BaseSampleTransporter implements Runnable {
		public void run() {
			while (isActive()) {
				try {
					// forcesleep is true when this transporter holds no stub at the start of the
					// pass: after a failed lookup, or on the first pass of a transporter whose
					// constructor never called checkAgent. A transport failure right after that
					// costs a 200 ms pause.
					boolean forcesleep = _agent == null;
					_agent = null;
					try {
						checkAgent();
					} catch (Exception ex) {
						handleError(ex);
						Thread.sleep(5000L);
						continue;
					}
					try {
						performTransport();
	                                } catch (Exception ex) {
						handleError(ex);

	                                        if (forcesleep)
        	                                        Thread.sleep(200); //prevent cpu spin-lock
					}
				} catch (InterruptedException ie) {
					// An interrupt from either sleep or a blocking call is reported, and the loop
					// re-checks isActive, so an interrupt sent by disable ends the collector.
					handleError(ie);
					Debug.log.out("RemoteAgentSampleTransporter : interrupted during agent reset delay", ie);//loop again, and we'll either detect we should leave or try again anyway
				}
			}
		}

		protected boolean handleError(Exception ex) {//return whether to generate an error
			return RemoteAgentServerMonitor.this.handleError(ex);
		}

		protected void checkAgent() throws RemoteException, NotBoundException {
			_agent = getAgent();
		}

		protected abstract boolean isActive();
		protected abstract void performTransport() throws Exception;

		/**
		 * This thread's own reference, refreshed each pass through getAgent; it shadows the outer
		 * _agent inside transporter code.
		 */
		protected IServerMonitorAgent _agent = null;
	}

	private class SampleTransporter extends BaseSampleTransporter {
		SampleTransporter(InetSocketAddress addy) throws RemoteException, NotBoundException {
			checkAgent();
		}

		@Override
		protected boolean isActive() {
			// A collector that has been replaced or disabled no longer matches the field and exits
			// its loop.
			if (_active_transporter_thread == Thread.currentThread())
				return true;
			return false;
		}

		@Override
		protected void performTransport() throws Exception {
			// Commands run first so definition reloads and test setup take effect before the
			// expected id and restamp index are re-read for the next wait.
			executeCommands();
			refreshExpectedParameters();
			retrieveSample();
		}

		private void refreshExpectedParameters() {
			int sample_id;
			int restamp_index;
			synchronized (getModelModificationLock()) {
				sample_id = getExpectedSampleId();
				restamp_index = getRestampDefinitionIndex();
				// The restamp base moves to the test start time when either value changed. With a
				// start of 10000 and a sample arriving at 12500, retrieveSample writes 2500 into
				// the elapsed-time metric.
				if ((sample_id != _expected_sample_id || restamp_index != _restamp_sample_definition_index) && restamp_index >= 0)
					_restamp_from_time = _manager.getActiveService().getTest().getStartTime();
			}
			// Local copies let retrieveSample work without the model lock.
			_expected_sample_id = sample_id;
			_restamp_sample_definition_index = restamp_index;
		}

		private void retrieveSample() throws RemoteException, InterruptedException, PerformanceMonitorException {
			try {
				ISample sample = _agent.waitForNextLiveSample(_expected_sample_id);
				if (sample != null && _restamp_sample_definition_index >= 0)
					sample.setMetric(_restamp_sample_definition_index, System.currentTimeMillis() - _restamp_from_time);
				receivedSample(sample, _expected_sample_id);
			} catch (SampleDefinitionChangedException sampled) {
				// A reload is queued only if the expected id is unchanged since the wait began.
				if (_expected_sample_id == getExpectedSampleId())
					updateMetricDefinitions(null);//want to reload the sample definitions
			}
		}

		public void queueCommand(SampleTransporterCommand command) {
			// Appended at the tail; executeCommands uses addFirst to put a failed command back at
			// the head for retry.
			_commands.addLast(command);
		}

		private SampleTransporterCommand pollNextCommand() {
			return _commands.poll();
		}

		public boolean hasCommandQueued(SampleTransporterCommand command) {
			return _commands.contains(command);
		}

		private void executeCommands() throws Exception {
			SampleTransporterCommand command;
			while ((command = pollNextCommand()) != null) {
				try {
					command.execute();
				} catch (Exception ex) {
					// A RuntimeException while the manager is not sealed disables the
					// configuration, and the command is dropped and logged. Other exceptions, a
					// sealed manager, or an IllegalStateException from forceDisabled put the
					// command back at the head. The exception is rethrown either way, so later
					// commands wait for a later pass and the run loop's handleError sees it.
					boolean disabled = false;
					if (ex instanceof RuntimeException) {
						ServerMonitorManager manager;
						synchronized(RemoteAgentServerMonitor.this) {
							manager = _manager;
						}
						if (!manager.isSealed()) {
							try {
								_configuration.forceDisabled();
								disabled = true;
							} catch (IllegalStateException ex2) {
								//the service might have been stopped before we could finish the configuration handling...
							}
						}
					}
					if (disabled)
						Debug.log.out(new StringBuilder("RemoteAgentServerMonitor: fatal exception encountered during command ").append(command).toString(), ex);
					else
						_commands.addFirst(command);//put the command back to try again later after reset, because we can handle this error
					throw ex;
				}
			}
		}

		private int _expected_sample_id = -1;
		private int _restamp_sample_definition_index = -1;
		private long _restamp_from_time = 0;
		private final BlockingDeque<SampleTransporterCommand> _commands = new LinkedBlockingDeque<SampleTransporterCommand>();
	}

	private class TestDataSampleTransporter extends BaseSampleTransporter {
		/**
		 * Streaming starts from the expected sample id at construction time.
		 */
		TestDataSampleTransporter(ServerTestManager stm) {
			_controller = stm.getThreadGroupController();
			synchronized (getModelModificationLock()) {
				_target_map = stm.getTestResult().getMetricSetMap();
			}
			// The non-short-circuit | evaluates both operands, so either null throws.
			if (_controller == null | _target_map == null)
				throw new NullPointerException();
			_sample_id = getExpectedSampleId();
		}

		@Override
		protected boolean isActive() {
			// After the controller stops, streaming continues while a stub is held. It ends when
			// the agent returns null or a pass fails to look the agent up.
			if (_done || (_agent == null && _controller.isStopped()))
				return false;
			return true;
		}

		@Override
		protected void performTransport() throws RemoteException, InterruptedException {
			// A null event ends the stream. Wrapped samples are scheduled for deep save into the
			// test's metric set map, and playback errors are recorded. Any other type is thrown as
			// a RemoteException, which also drops the cached stub.
			Object event = _agent.waitForNextTestSample(_sample_id);
			if (event == null)
				_done = true;
			else if (event instanceof SampleIdWrapper) {
				MetricStorageService.schedule(new WrappedSampleSaveEvent(SaveSchedulingPriority.DEEP_SAVE, (SampleIdWrapper)event, _target_map));
			}
			else if (event instanceof PlaybackError)
				recordError((PlaybackError)event);
			else
				throw new RemoteException(new StringBuilder("Agent returned incompatible result type: ").append(event.getClass().getName()).toString());
		}

		private void generateError(Exception cause, String contents) {
			long test_start;
			int metric_set;
			synchronized (getModelModificationLock()) {
				LiveMetricService service = _manager.getActiveService();
				test_start = service.getTest().getStartTime();
				metric_set = getCurrentDefinitions().getSetId();
			}
			// The timestamp is milliseconds since the test start: a start of 1000000 and a current
			// time of 1004200 give 4200.
			ServerError se = new ServerError(System.currentTimeMillis() - test_start, contents, metric_set, _configuration.getHost());
			se.setException(cause);
			recordError(se);
		}

		private void recordError(PlaybackError pe) {
			MetricStorageService.schedule(new RecordErrorEvent(SaveSchedulingPriority.DEEP_SAVE, pe, _manager.getActiveService()));
		}

		@Override
		protected boolean handleError(Exception ex) {
			boolean emit = super.handleError(ex);
			// A communication error is added to the results only when the base handler says to
			// emit one.
			if (emit)
				generateError(ex, TextFactory.getText("RemoteAgentServerMonitorConfiguration.communication_error", new Object[]{_configuration.getHost()}));
			return emit;
		}

		private void mergeResults() {
			String hostname = _configuration.getHost();
			// success becomes true once the performance log merges, even if collecting the
			// diagnostic log fails afterwards. A missing log or any caught failure leaves it
			// false, and the configuration is then terminated when the test completes.
			boolean success = false;
			try {
				checkAgent();
				IAgentApplication app = getRemoteAgentConfiguration().getApplicationControl();
				success = mergePerformanceLog(app);
				collectDiagnosticLog(app);
			} catch (RemoteException ex) {
				generateError(ex, TextFactory.getText("RemoteAgentServerMonitorConfiguration.error_retrieve_log", new Object[]{hostname})); 
			} catch (IOException ex) {
				generateError(ex, TextFactory.getText("RemoteAgentServerMonitorConfiguration.error_parse_log", new Object[]{hostname}));
			} catch (NotBoundException ex) {
				generateError(ex, TextFactory.getText("RemoteAgentServerMonitorConfiguration.error_retrieve_log", new Object[]{hostname}));
			}

			if (!success)
				FailedConfigurationTerminator.terminateWhenTestComplete(_configuration);
		}

		private boolean mergePerformanceLog(final IAgentApplication app) throws IOException {//returns whether a log file was found
			Collection<LogFileDescription> available_logs = _agent.getAvailableLogs();
			LoadtestResult results;
			synchronized(getModelModificationLock()) {
				results = _manager.getActiveService().getTest();
			}
			try {
				// Only the first log whose test id matches the current test is merged. With no
				// match, the last error is set and false is returned; IO failures are logged and
				// rethrown to mergeResults.
				for (LogFileDescription lfd : available_logs)//we shouldn't have more than one, if there is one at all....
					if (results.getTestId().equals(lfd._test_id)) {
						mergeResultsFrom(lfd, results, app);
						return true;
					}
			} catch (IOException ie) {
				Debug.log.out("RemoteAgentServerMonitor - error while merging test results", ie);
				throw ie;
			}
			Debug.log.out("RemoteAgentServerMonitor - Couldn't find a log to merge for this server.");
			setLastError(TextFactory.getText("RemoteAgentServerMonitorConfiguration.no_log"));
			return false;
		}

		private void collectDiagnosticLog(IAgentApplication app) throws IOException {
			// Capture is capped by the configured size limit, and a null block means nothing is
			// attached. The captured input length is then passed to resetDiagnosticLog.
			DataBlock log = app.collectDiagnosticLog(SystemProperties.getInstance().getServerAgentLogSizeCaptureLimit());
			if (log == null)
				return;
			ServerMetricDefinition definition;
			// The definitions are read under the metric storage modification lock.
			synchronized (MetricStorageService.getModificationLock()) {
				definition = getCurrentDefinitions();
			}
			definition.setLogFile(log);
			app.resetDiagnosticLog(log.getInputLength());
		}

		private void mergeResultsFrom(LogFileDescription lfd, LoadtestResult results, IAgentApplication app) throws IOException {
			SerializableFile file = app.downloadFile(lfd.getRemoteFileLocation());
			try {
				AgentLogParser parser = new AgentLogParser(file.getFile(), results);
				parser.parse();
				// The remote file is deleted only after parsing succeeds, while the temporary
				// download is cleaned up whether or not it does.
				app.deleteFiles(Collections.singleton(lfd.getRemoteFileLocation()));
			} finally {
				file.cleanupTemporaryFiles();
			}
		}

		@Override
		public void run() {
			// Merging waits until the streaming loop has finished.
			super.run();
			mergeResults();
		}

		private boolean _done = false;
		private final int _sample_id;
		private final MetricSetMap _target_map;
		private final ThreadGroupController _controller;
	}

	/**
	 * A unit of work executed on the collector thread in queue order; a thrown exception keeps or
	 * drops it as executeCommands decides.
	 */
	static interface SampleTransporterCommand {
		void execute() throws Exception;
	}
}
