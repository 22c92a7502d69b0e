package com.aldelix.trainer.server;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.RollingIntegerCalculator;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.ConnectionTracker;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.collection.LiveMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampleCache;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.hostname.HostnameResolverListenerAdapter;
import com.dalvinia.net.hostname.RefreshDeniedException;
import com.dalvinia.net.http.OptimizedSaveDelegate;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.UserVariables;
import com.dalvinia.process.PriorityClass;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxLaunchTracker;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedTest;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.model.testarchive.TestArchive;
import com.dalvinia.trainer.model.testarchive.diskimpl.TestArchiveDiskImpl;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Local Playback Engine is an implementation of the playback engine which executes commands from the Load Master locally and provides
 * data back to the Load Master. This is an in process engine implementation for WPCTrainer.
 * All performance, performance counters, monitor data, metrics, etc are provided from the controller JVM.
 *
 */
public class LocalPlaybackEngine extends UnicastRemoteObject implements iPlaybackEngine {

	private static final long serialVersionUID = 7781139595256098058L;

	/** Create instance bound to the RMI server. */
	protected LocalPlaybackEngine(EngineClientSocketFactory ecsf) throws RemoteException {
		this(ecsf,false);
	}
	
	/** Create instance bound to the RMI server. */
	private LocalPlaybackEngine(EngineClientSocketFactory ecsf, boolean is_mock) throws RemoteException {
		super( SystemProperties.getInstance().getRmiEnginePort(), ecsf, LOCAL_SERVER_FACTORY );
		_local_client_socket_factory = ecsf;
		_system = SystemFactory.getInstance().getSystem();
		// capacity related initialization
		SystemProperties props = SystemProperties.getInstance();
		if(props.isCPUMonitoringDisabled()){
			_cpu_monitoring_disabled = true;
		}
		readEngineCapacityProperties(props);
		
		if( ! is_mock ) {
			// Only one non-mock engine may exist while its soft reference is uncleared. Mock
			// instances skip registration and can coexist with it.
			synchronized( LocalPlaybackEngine.class ) {
				if( INSTANCE != null && INSTANCE.get() != null ) throw new IllegalStateException("LocalPlaybackEngine already initialized");
				INSTANCE = new SoftReference<LocalPlaybackEngine>(this);
			}
		}
		// The idle configuration is applied on every path, after the monitors are set up where
		// available, so every instance has a configuration. On OS X both monitors stay null.
		if( SystemFactory.getInstance().getSystem().isOSX() ) {
			createIdleTestConfiguration();
			return ;
		}
		try {
			_monitor = (SystemPerformanceMonitor) SystemFactory.getInstance().getSystem().getLocalPerformanceMonitor().replicate();
			List<CounterDescriptor> counters = new ArrayList<CounterDescriptor>();
			counters.add(PredefinedCounterDescriptor.CURRENT_TIME);
			counters.add(PredefinedCounterDescriptor.NET_BYTES_RX_PERSEC);
			counters.add(PredefinedCounterDescriptor.NET_BYTES_TX_PERSEC);
			_monitor.setActiveCounters(counters, false);
			// The live monitor is replicated after the counters are set on _monitor.
			_live_monitor = (SystemPerformanceMonitor) _monitor.replicate();
		} catch ( PerformanceMonitorException e ) {
			Debug.log.out("LocalPlaybackEngine.LocalPlaybackEngine() - unable to setup local system monitor",e);
		}
		createIdleTestConfiguration();
	}
	
	protected void readEngineCapacityProperties(SystemProperties props) {
		
		_max_user_capacity = props.getLocalEngineUserCapacity();
		_max_real_user_capacity = props.getLocalEngineRealUserCapacity();
		_starting_user_capacity = props.getStartingLocalEngineUserCapacity();
	}

	/** Creates an empty, idle test configuration. */
	private void createIdleTestConfiguration() {
		
		EngineConfigurationData data;
		
		// The test and its next set ID are read under the metric storage lock, so the definition
		// cannot change between the two calls.
		synchronized( MetricStorageService.getModificationLock() ) {
			LoadtestResult result = ConfigurableLiveService.createConfigurableService().getTest();
			LoadtestResultDefinition testdef = result.getDefinition();
			EngineMetricSetDefinition edef = new EngineMetricSetDefinition(testdef.getNextSetID(),getName());
			EngineMetricAccumulator.initializePreferredDefinitions(edef);
			//We need to consider time zone here ...
			data = EngineConfigurationData.createIdleTestConfigurationData(result, edef);
		}
		
		setTestConfiguration(data);
	}

	/** Returns the number of virtual users running. */
	protected int getNumUsers() {
		if ( _accumulator != null && _accumulator.getTestSummaryAccumulator() != null) {
			return _accumulator.getTestSummaryAccumulator().getUsers();
		}
		return 0;
	}

	/** Returns the JVM memory status. */
	private int getJvmMemoryStatus() {
		// Memory status is 0 up to 80% heap use, 1 above 80% and 2 above 95%. Heap percentages are
		// truncated, so 80.9% reports 80 and status 0.
		int iMemoryStatus = 0;
		int iPerc = getMemoryPercentage();
		if( iPerc > 95 ) {
			iMemoryStatus = 2;
		} else if( iPerc > 80 ) {
			iMemoryStatus = 1;
		}
		return iMemoryStatus;
	}

	/** Returns the engine name. */
	public String getName() {
		return( _strName );
	}

	/** Sets the engine name. */
	public void setName( String strName ) throws RemoteException {
		_strName = strName;
	}

	/** Starts the local playback engine (initiates sampling).
	 */
	public void start() throws RemoteException, IllegalArgumentException {
		// start() requires a configuration with a load profile, because the test sampler reads its
		// sample period from it. The OS memory baseline is taken here and used by the real-user
		// capacity checks.
		setStatus(EngineStatus.INITIALIZING);
		recalcMemoryBaseline();
		_baseline_physical_memory_used = getOsMemoryUtilization();
		
		synchronized( this ) {
			_cpu_filter.reset();
			//Initialize VUSamplers
			BlockingQueue<EngineSampleList> test_cache = new LinkedBlockingQueue();
			VUSampleCache test_cache_receiver = new VUSampleCache() {
				public void cacheSamples(EngineSampleList samples) {
					test_cache.add(samples);
				}
			};
			// The live sampler is recreated here because stopSamplers() discards it whenever a
			// configuration is applied.
			prepLiveSamplerForStart();
			_sampler = new VUSampler( _config.getLoadProfile().getSamplePeriod(), _accumulator, test_cache_receiver );
			// The test sampler runs at priority 8, above the live sampler's 4, so recorded test
			// samples are favored over live display data.
			_sampler.setPriority( Thread.MAX_PRIORITY - 2);
			// Publishing the queue makes it visible to waitForNextTestSamples(). The accumulator
			// and both samplers share the same start time.
			_test_cache.set( test_cache);

			long time = System.currentTimeMillis();
			_accumulator.setStartTime(time);

			//Start samplers
			_sampler.start(time);
			_live_sampler.start(time);
		}
		
		setStatus(EngineStatus.RUNNING);
	}
	
	/**
	 * The baseline is reset only when heap usage has dropped below it or the heap capacity has
	 * changed. Because _baseline_memory starts at Long.MAX_VALUE, the first call always sets it.
	 * Example: 1000 MB capacity and 200 MB used give (1000 * 0.80) - 200 = 600 MB for VUs, clamped
	 * at 0.
	 */
	private void recalcMemoryBaseline() {

		long total_memory = getMemoryCapacity();
		long memory_used = getMemoryUsed();
		if( memory_used < _baseline_memory || total_memory != _total_memory ) {
			_total_memory = total_memory;
			_baseline_memory = memory_used;
			_mem_available_for_vus = Math.max(0,(long)(total_memory * MEMORY_USAGE_LIMIT) - memory_used);
		}
		if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.readEngineCapacityProperties() - baseline physical (OS) memory usage is "+_baseline_physical_memory_used);
	}

	/**
	 * Runtime.maxMemory() returns Long.MAX_VALUE when the heap has no limit. The current total
	 * heap is used instead.
	 */
	private static final long getMemoryCapacity() {
		Runtime r = Runtime.getRuntime();
		long result = r.maxMemory();
		if( result == Long.MAX_VALUE ) {
			result = r.totalMemory();
		}
		return result;
	}
	private static final long getMemoryUsed() {
		Runtime r = Runtime.getRuntime();
		return r.totalMemory() - r.freeMemory();
	}
	private static final long getMemoryAvailable() {
		return getMemoryCapacity() - getMemoryUsed();
	}
	public static final int getMemoryPercentage() {
		return (int)( 100.0 * ((double)getMemoryUsed() / (double)getMemoryCapacity()));
	}

	/** Returns how many more virtual users can be added. */
	public int getRemainingCapacity() {
		
		// Real-user limits are used only while a test is running and none of its profile entries
		// is an HTTP testcase.
		boolean real_users = false; // TODO: platform dependent?
		if(getStatus().equals(EngineStatus.RUNNING)){
			// real users (with possible OS limitations) only if the active test contains no HTTP testcase
			real_users = true;
			for(LoadProfileEntry entry:_config.getLoadProfile().getEntries()){
				if(entry.getITestcase() instanceof HTTPTestCase){
					real_users = false;
					break;
				}
			}
		}
		return getRemainingCapacityInternal(real_users);
	}
	
	/** Returns how many more real browsers can be added. */
	public int getRealBrowserRemainingCapacity() {
		
		return getRemainingCapacityInternal(true);
	}
	
	private int getRemainingCapacityInternal(boolean real_users){

		// With no users running, the configured starting capacity is returned and none of the
		// load, memory or disk measurements are taken.
		if( getNumUsers() == 0 ) {
			if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine:getRemainingCapacity(): getNumUsers() == 0");
			return _starting_user_capacity;
		}
		int jvm_memory_status = getJvmMemoryStatus();
		int cpu_usage = getPercentageLoad(); // TODO: set the cpu sample on the metrics accumulator but don't sample it

		// The sample is recorded before the memory check, so the CPU filter keeps receiving
		// samples even on calls that return 0.
		_cpu_filter.recordSample(cpu_usage);

		// Any non-zero JVM memory status (heap above 80%) reports no capacity.
		if( jvm_memory_status != 0 ) {
			if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): out of memory: "+getMemoryAvailable());
			return 0;
		}

		int iLoad = _cpu_filter.getAverageLoad();
		// An average load of 0 is replaced by 2. This also applies when CPU monitoring is
		// disabled, since getPercentageLoad() then returns 0.
		if( iLoad == 0 ) {
			// A load of zero was passed and this value was likely returned in error.
			iLoad = 2;
		}
		//Ensure that if the utilized capacity is enough that the remaining capacity is less than 1
		double dLoad = (double)iLoad/DEFAULT_MAXIMUM_LOAD;
		if (dLoad > 1.0) dLoad = 1.0;
		// X percent load. stay below DEFAULT_MAXIMUM_LOAD
		if( iLoad > DEFAULT_MAXIMUM_LOAD ) {
			if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): load over engine limit: "+iLoad);
			return 0;
		}
		
		// calculate a theoretical number of users that can fit
		int iNumUsers = getNumUsers();
		// Only iMaxOsMemoryUsers starts at Integer.MAX_VALUE. For non-real users the OS memory
		// bound therefore never limits, and the other two bounds are always assigned below.
		int iMaxLoadUsers,iMaxJvmMemoryUsers,iMaxOsMemoryUsers = Integer.MAX_VALUE;
		if ( dLoad > 0.0 ) {
			// dLoad is the average load as a fraction of DEFAULT_MAXIMUM_LOAD (70). Example: 20
			// users at load 35 give dLoad 0.5, so 20 / 0.5 = 40 users.
			iMaxLoadUsers = (int) ( iNumUsers / dLoad );
		} else {
			// just use configured capacity if we have no load?? any other alternative??
			iMaxLoadUsers = _max_user_capacity;
		}
		recalcMemoryBaseline();
		// Memory charged to users is at least DEFAULT_PER_USER_MEM_CONSUMPTION bytes per user, so
		// the divisor is never zero or negative while users exist. Example: 10 users, 600 MB
		// available and 100 MB consumed give a cap of 60 users.
		long memory_consumed_by_users = Math.max(getMemoryUsed()-_baseline_memory,DEFAULT_PER_USER_MEM_CONSUMPTION*iNumUsers);
		iMaxJvmMemoryUsers = Math.round(((float)iNumUsers*_mem_available_for_vus)/memory_consumed_by_users);
		if( real_users ) {
			// OS memory limitations...
			if( _baseline_physical_memory_used >= MAX_OS_MEMORY_PERCENT_USAGE ) {
				// if we start from this baseline state, we will not be able to use more memory due to OS limitations.
				if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): OS memory usage cannot be calculated because starting memory usage ("+_baseline_physical_memory_used+") exceeds threshold of "+MAX_OS_MEMORY_PERCENT_USAGE);
				iMaxOsMemoryUsers = 0;
			} else {
				int os_memory_usage = getOsMemoryUtilization();
				if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): OS memory usage = "+os_memory_usage+", baseline = "+_baseline_physical_memory_used);
				// At or above the threshold, capacity is pinned to the current user count, so no
				// users are added.
				if( os_memory_usage >= MAX_OS_MEMORY_PERCENT_USAGE ) {
					// memory has not been recycled.
					iMaxOsMemoryUsers = iNumUsers;
				} else {
					// Example: baseline 20%, current 30%, 10 users gives 40 / 10 = 4 times the
					// users, so 40. The used share is floored at 1 to avoid dividing by zero.
					int total_avail = MAX_OS_MEMORY_PERCENT_USAGE-_baseline_physical_memory_used;
					int used = os_memory_usage-_baseline_physical_memory_used;
					if( used < 1 ) used = 1;
					iMaxOsMemoryUsers = Math.round(((float)iNumUsers*total_avail)/used);
				}
				if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): max users based on OS memory usage = "+iMaxOsMemoryUsers);
			}
		}
		
		int max_users_by_memory = Math.min(iMaxJvmMemoryUsers, iMaxOsMemoryUsers);

		int iMaxUsers;
		if (iMaxLoadUsers < (max_users_by_memory) ) {
			iMaxUsers = iMaxLoadUsers;
			if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): limited by system load to "+iMaxUsers);
		} else {
			iMaxUsers = (max_users_by_memory);
			if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): limited by memory to "+iMaxUsers);
		}

		// A return of 0 (utilization unknown) passes this check. The division below then yields
		// infinity, which Math.round turns into Integer.MAX_VALUE, so disk imposes no limit.
		int disk_utilization = getAverageDiskUtilizationForCapacityCalculation();
		if(disk_utilization >= 0){
			int max_users_by_disk;
			if( disk_utilization > MAX_DISK_PERCENT_USAGE ) {
				max_users_by_disk = iNumUsers;
			} else {
				// Example: 10 users at 40% disk utilization give 10 * 80 / 40 = 20.
				max_users_by_disk = Math.round(((float)iNumUsers*MAX_DISK_PERCENT_USAGE)/disk_utilization);
			}
			if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): max users based on disk usage = "+max_users_by_disk);
			//Limit iMaxUsers based on low disk capacity
			if(iMaxUsers > max_users_by_disk) iMaxUsers = max_users_by_disk;
		}
		
		if( real_users ) {
			
			//Limit iMaxUsers based on FF ability to startup - real browser use only
			float ff_launch_fraction = FirefoxLaunchTracker.getInstance().getFractionOfTimeInStartup();
			if( ff_launch_fraction > 0 ) {
				// Only applied when the tracker reports a positive startup share. The current user
				// count is divided by it, so a larger share lowers the cap.
				int max_users_by_ff_launches = (int)((float)iNumUsers/ff_launch_fraction);
				if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): max users based on FF launches = "+max_users_by_ff_launches);
				if(iMaxUsers > max_users_by_ff_launches) {
					iMaxUsers = max_users_by_ff_launches;
					if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): capacity is limited by FF launches!");
				}
			}
		}
		int configured_limit;
		if( real_users ) {
			configured_limit = _max_real_user_capacity;
		} else {
			configured_limit = _max_user_capacity;
		}
		if(iMaxUsers > configured_limit) {
			iMaxUsers = configured_limit;
			if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): limited by configuration to "+configured_limit);
		}
		// return the maximum number of users that can be added now.
		int remaining_capacity = iMaxUsers - iNumUsers;
		if( _debug_metrics ) Debug.log.out("LocalPlaybackEngine.getRemainingCapacity() = "+remaining_capacity);
		return remaining_capacity;
	}

	/** Caps the number of virtual users that can be added. The engine will not be told to add more users even though PC reports more capacity. */
	public void setMaximumCapacity( int n ) throws RemoteException {
		_max_user_capacity = n;
	}
	
	/**
	 * A failed reading is reported as 100%. That exceeds MAX_OS_MEMORY_PERCENT_USAGE and stops
	 * real-user growth.
	 */
	public int getOsMemoryUtilization() {
		try {
			return OsMemoryEstimator.getInstance().getHostMemoryUsage();
		} catch (Exception e) {
			return 100;
		}
	}
	
	/**
	 * A failed reading is reported as 100%, which exceeds DEFAULT_MAXIMUM_LOAD and yields zero
	 * capacity.
	 */
	public int getPercentageLoad() {
		if( _cpu_monitoring_disabled ) return 0;
		try{
			return _system.getLoad();
		} catch (Exception e) {
			return 100;
		}
	}
	
	
	private boolean _cpu_monitoring_disabled = false;
	
	public Integer getDiskUtilization() {
		try{
			int utilization = _system.getDiskUtilization();
			// The system reports -1 when utilization is unavailable; callers receive null instead.
			return (utilization == -1) ? null : utilization;
			
		}catch(Exception e){
			Debug.log.out("LocalPlaybackEngine.getDiskUtilization()",e);
			return null;
		}
	}

	/**
	 * Unknown utilization returns 0 without touching the calculator. A new sample is taken at most
	 * every 2000 ms, and the rolling window holds 5 samples, so it spans at least about 10
	 * seconds.
	 */
	public int getAverageDiskUtilizationForCapacityCalculation(){
		//A new sample is added at most every 2 seconds; otherwise the rolling average is returned.
		Integer disk_utilization = getDiskUtilization();
		if(disk_utilization == null) return 0;

		if( _disk_usage_calculator == null) {
			_disk_usage_calculator = new RollingIntegerCalculator(5);
		}
		
		long now = System.currentTimeMillis();
		// The first call always samples because _last_disk_measurement_time starts at 0.
		if( (now-_last_disk_measurement_time) < 2000) return 	_disk_usage_calculator.getAverage();
		_last_disk_measurement_time = now;
		_disk_usage_calculator.addSample(disk_utilization);
		return _disk_usage_calculator.getAverage();
	}
	private long _last_disk_measurement_time = 0;
	private RollingIntegerCalculator _disk_usage_calculator;
	public  int getCpuSteal(){
		if( _cpu_monitoring_disabled ) return 0;
		try{
			return _system.getStealPercent();
		}catch(Exception e){
			//Failures are not logged.
			return 0;
		}
	}
	
	/**
	 * Returns the active test description.
 	 */
	public synchronized TestConfigurationDescription getActiveTestDescription() {
		return _config.getTestDescription();
	}

	/** Call this method before a load test starts. Notifies the engine and supplies the test configuration. */
	public void setTestConfiguration(PreparedObjectSerializer<EngineConfigurationData> config) {
		// The configuration must be applied first, because prepareForLoadTest() decides on
		// priority from whether _config has a load profile.
		EngineConfigurationData data = config.getObject();
		if( data.getVuConfigurationData().getLoadProfile() != null ) {
			Debug.log.out(TextFactory.getText("console.LoadEngine.received_test",data.getName()));
		}
		setTestConfiguration(data);
		prepareForLoadTest();
	}

	/** Stops all samplers. Meant to be used in preparation for initializing them. */
	private synchronized void stopSamplers() {
		if ( _sampler != null ) {
			_sampler.stop();
			_sampler = null;
		}
		if ( _live_sampler != null ) {
			_live_sampler.stop();
			_live_sampler = null;
		}
	}
	
	/** Creates and initializes the live data sampler. */
	private synchronized void prepLiveSamplerForStart() {
		_live_cache.resetForNewSampler();
		_live_sampler = new VUSampler( _live_sample_period, _live_accumulator, _live_cache );
		_live_sampler.setPriority( Thread.NORM_PRIORITY - 1);
	}
	
	/** Applies a load profile received from a load controller. */
	private synchronized void setTestConfiguration( EngineConfigurationData config ) {
		// Samplers are stopped before any state they read (_accumulator, _config) is replaced.
		setStatus(EngineStatus.INITIALIZING);
		stopSamplers();
		//Assign the timezone that the controller is using as the default.  This is so that we get the correct time zone.
		//   the time zone is saved when the test is archived.
		Debug.log.setTimeZone(config.getControllerTimeZone());
		config.initializeLoadProfile();
		_config = config.getVuConfigurationData();
		_param_provider = config.getParameterProvider();
		_users.setRepeatControllers(VURepeatController.parseMaxRepeats(config.getMaxRepeats()));

		// System properties from the controller are applied before session logging settings are
		// read from SystemProperties below.
		config.applySystemProperties();

		SystemProperties props = SystemProperties.getInstance();
		if ( props.isSessionLoggingEnabled() ) {
			File archive_root = new File( props.getSessionLoggingLocation() );
			TestArchive archive = new TestArchiveDiskImpl(archive_root);
			_archive = archive.createTest();
			_bc_archives = new HashMap<ProfileEntryMetricSetDefinition,ArchivedBC>();
			_vus_to_archive = props.getSessionLoggingNumUsers();
		} else {
			_archive = null;
			_bc_archives = null;
		}

		_context = new ReplayContext();

		// Held in a final local so the resolver listener records errors against this
		// configuration's accumulator, even after a later configuration replaces _accumulator.
		final VUMetricsAccumulator testaccumulator = new VUMetricsAccumulator( _config , _context, this );
		_accumulator = testaccumulator;
		// performance counters.
		if( _accumulator.getTestSummaryAccumulator() != null ) {
			_accumulator.getTestSummaryAccumulator().setPerformanceMonitor(_monitor);
		}
		// The live accumulator wraps the test accumulator, so it must be built after it.
		// _live_monitor is null on OS X or when monitor setup failed.
		_live_accumulator = new LiveMetricsAccumulator( _accumulator, _config.getTestDescription(), _live_monitor );
		_live_accumulator.setMetricIDs( Collections.singleton( config.getVuConfigurationData().getTestDescription().getEngineDefinitions().getSetId() ) );

		_config.getHostnameResolver().addListener(new HostnameResolverListenerAdapter() {
			public void cacheRefreshFailureWarning(String hostname, Exception exception) {
				if ( exception instanceof RefreshDeniedException ) {
					RefreshDeniedException rde = (RefreshDeniedException) exception;
					testaccumulator.recordError( rde.createError( hostname ) );
				}
			}
		});

		Duration connection_diagnostic_period = config.getConnectionDiagnosticPeriod();
		if( connection_diagnostic_period != null ) _connection_tracker = new ConnectionTracker(connection_diagnostic_period);
		else                                       _connection_tracker = null;
		
		// An idle configuration has no load profile. Only the live sampler runs, so live metrics
		// keep updating, and the status becomes IDLE.
		if ( _config.getLoadProfile() == null ) {
			// Special case: idle test. Start a sampler so metrics are updated.
			prepLiveSamplerForStart();
			// The start time is clamped to now, so a test start time in the future is not used.
			_live_sampler.start( Math.min(config.getTestStartTime(), System.currentTimeMillis()) );
			setStatus(EngineStatus.IDLE);
			_local_client_socket_factory.setSocketTimeout( props.getDefaultAgentReadTimeout() );
		} else {
			// The socket timeout is three sample periods. Example: a 5 s period gives 15000 ms.
			_local_client_socket_factory.setSocketTimeoutMs( (int)(3*_config.getLoadProfile().getSamplePeriodDuration().toMilliSeconds()) );
		}

		optimizeForNewTest();
	}

	/** Retrieves raw sample data.
	 * @throws InterruptedException */
	public List<EngineSampleList> waitForNextTestSamples() throws InterruptedException {
		// Returns null when no test run has started sampling, or after an earlier call consumed
		// the end-of-samples marker. Otherwise it blocks for one sample and then drains whatever
		// else is queued.
		BlockingQueue<EngineSampleList> cached = _test_cache.get();
		if( cached == null ) return null;
		EngineSampleList sampled = cached.take();
		List<EngineSampleList> drained = new ArrayList<EngineSampleList>(cached.size()+1); // +1 for the sample already taken
		drained.add(sampled);
		cached.drainTo(drained);
		// The end marker is removed from the batch. compareAndSet clears the queue reference only
		// if it is still this run's queue, so a queue published by a later start() is kept. A
		// batch holding only the marker becomes null.
		if( drained.remove(VUSampler.NO_MORE_SAMPLES) ) {
			_test_cache.compareAndSet(cached, null);
			if( drained.isEmpty() ) drained = null;
		}
		return drained;
	}
	
	public EngineSampleList waitForNextLiveSamples( UUID expected_test_id ) throws InterruptedException {
		// A matching test ID reads the buffered cache. Any other ID gets only the most recent
		// sample.
		if( Utils.equal(expected_test_id,getActiveTestDescription().getTestId()) ) return _live_sample_cache.waitForSamples();
		else                                                                      return _mru_live_sample_cache.waitForSamples();
	}
	
	interface ReusableSampleCache extends VUSampleCache {
		void resetForNewSampler();
	}
	
	/** Sample cache that discards intermediate results, retaining only the most recent delivered. */
	static final class MostRecentSampleCache implements ReusableSampleCache {
		/**
		 * A null delivery (from resetForNewSampler) clears the stopped flag and the held sample.
		 * The end marker sets stopped and also clears the sample.
		 */
		public synchronized void cacheSamples( EngineSampleList collected ) {
			_stopped = VUSampler.NO_MORE_SAMPLES.equals(collected);
			if( _stopped ) collected = null;
			_deliverable = collected;
			notifyAll();
		}
		public synchronized EngineSampleList waitForSamples() throws InterruptedException {
			// The wait repeats until the delivered reference changes or sampling stops, which
			// guards against spurious wakeups. Once stopped, it returns the current value (null)
			// without waiting.
			if( ! _stopped ) {
				// wait on a new delivery.
				EngineSampleList last_delivery = _deliverable;
				do wait();
				while( last_delivery == _deliverable && ! _stopped );
			}
			return _deliverable;
		}
		public void resetForNewSampler() {
			cacheSamples( null );
		}
		/**
		 * This starts as stopped, so waiting before any sampler has run returns null immediately.
		 */
		private boolean _stopped = true;
		private EngineSampleList _deliverable = null;
	}
	
	/** Caches pending data samples through {@link #cacheSamples(EngineSampleList)} and returns the most recent one
	 * over {@link #waitForSamples()}.
	 * The cache is bounded; when it is full, the oldest samples are discarded.
	 */
	static final class CachingLiveSampleReceiver implements ReusableSampleCache {
		/**
		 * Once the cache reaches _sample_limit, the oldest sample is dropped to make room.
		 */
		public synchronized void cacheSamples( EngineSampleList collected ) {
			_stopped = VUSampler.NO_MORE_SAMPLES.equals(collected);
			if( ! _stopped ) {
				// discard old samples by removing from the head
				if( _sample_cache.size() >= _sample_limit ) {
					_sample_cache.removeFirst();
				}
				_sample_cache.addLast(collected);
			}
			notifyAll();
		}
		/**
		 * Returns the newest sample and leaves older ones queued for later calls. After the end
		 * marker, remaining samples are still handed out, then null.
		 */
		public synchronized EngineSampleList waitForSamples() throws InterruptedException {
			while( _sample_cache.isEmpty() ) {
				if( _stopped ) return null;
				wait();
			}
			// return most recent data from tail
			return _sample_cache.removeLast();
		}
		/**
		 * Clearing here keeps samples from a previous sampling session from reaching a new one.
		 */
		public synchronized void resetForNewSampler() {
			_stopped = false;
			_sample_cache.clear(); // clear old data from previous sampling sessions
			notifyAll();
		}
		private boolean _stopped = true;
		private final int _sample_limit = SystemProperties.getInstance().getEngineLiveMetricCacheSize();
		private final Deque<EngineSampleList> _sample_cache = new ArrayDeque<EngineSampleList>(_sample_limit);
	}
	
	/** Composite cache that forwards samples and resets to each of the contained caches. */
	static class CompositeLiveSampleCache implements ReusableSampleCache {
		public CompositeLiveSampleCache( ReusableSampleCache... caches ) {
			_caches = caches;
		}
		public void cacheSamples( EngineSampleList samples ) {
			for( ReusableSampleCache rsc : _caches ) {
				rsc.cacheSamples(samples);
			}
		}
		public void resetForNewSampler() {
			for( ReusableSampleCache rsc : _caches ) {
				rsc.resetForNewSampler();
			}
		}
		private final ReusableSampleCache[] _caches;
	}
	
	/** Configures the live data sets for this engine. */
	public synchronized int setLiveDataConfiguration(Collection<Integer> setIDs, int iSamplePeriod ) {
		// The new period is used the next time the live sampler is created.
		_live_sample_period = iSamplePeriod;
		return _live_accumulator.setMetricIDs(setIDs);
	}

	/** Called before a load test is started. Calls garbage collector. */
	private static boolean optimizeForNewTest() {
		System.gc();
		return( true );
	}
	
	/** Prepares engine for load testing. For example, engine process priority is raised. */
	private boolean prepareForLoadTest() {
		boolean optimized = false;
		if ( _debug_dump_threads ) {
			ThreadGroup tg = Thread.currentThread().getThreadGroup();
			while( tg.getParent() != null ) tg = tg.getParent();
			tg.list();
		}
		// Reload the network address configuration.
		NetworkAddressFactory.loadConfigurationFile();
		// Priority is raised once when a test with a load profile arrives, and the original is
		// kept. It is restored when an idle configuration arrives. An IOException leaves priority
		// unchanged and returns false.
		if( _system instanceof WindowsSystem ) {
			try {
				WindowsProcess engine_process = ((WindowsSystem)_system).getCurrentProcess();
				synchronized(this) {
					if( _config.getLoadProfile() == null ) {
						// stopping test; revert priority to whatever it was before
						if( _previous_engine_process_priority != null ) {
							engine_process.setPriorityClass(_previous_engine_process_priority);
							_previous_engine_process_priority = null;
						}
					} else if( _previous_engine_process_priority == null ) {
						// running test; boost priority if current priority is not already known
						_previous_engine_process_priority = engine_process.getPriorityClass();
						engine_process.setPriorityClass(PriorityClass.ABOVE_NORMAL_PRIORITY_CLASS);
					}
					optimized = true;
				}
			} catch (java.io.IOException ie) {
				Debug.log.out("LocalPlaybackEngine.prepareToRun() - unable to adjust current process priority", ie);
				optimized = false;
			}
		}
		return optimized;
	}
	
	/** Stops a test which is currently being run. Leaves samplers in a clean, idle start state. */
	public void stop() {
		setStatus(EngineStatus.STOPPING);
		VUGroup existing_users;
		synchronized( this ) {
			stopSamplers();
			if( _connection_tracker != null ) _connection_tracker.shutdown();
			
			// swap in a fresh VUGroup before stopping the existing users
			existing_users = _users;
			_users = new VUGroup();
		}
		try {
			existing_users.stop();
		} catch (InterruptedException e) {
			Debug.log.out( "LocalPlaybackEngine.stop()", e );
		}
		Debug.log.out( TextFactory.getText( "console.LoadEngine.stopped" ) );
	}
	
	/** Stops this test if it is running. Reverts to idle test configuration.
	 * @param profile_test_name name of the test to stop
	 * @return true if the test was running; false otherwise
	 */
	public synchronized boolean stopTest( String profile_test_name ) {
		boolean stopped = false;
		if( (_config != null) && profile_test_name.equals(_config.getName()) ) {
			stop();
			stopped = true;
			createIdleTestConfiguration();
		}
		return stopped;
	}
	
	/** Non remote-dispatched variant of applyUserContextPlayMode method. */
	public synchronized void applyUserContextPlayMode( int play_mode ) throws IllegalArgumentException {
		applyUserContextPlayMode( PlayMode.upgradePlayMode(play_mode) );
	}
	
	/** Non remote-dispatched variant of applyUserContextPlayMode method. */
	public synchronized void applyUserContextPlayMode( PlayMode play_mode )  {
		_users.applyUserContextPlayMode(play_mode);
	}
	
	/** Adds users for each profile entry, by entry index.
	 * @return the number of users actually added for each entry
	 */
	public int[] addUsers( int[] num_users, long over_milliseconds ) {
		final int[] result = new int[num_users.length];
		for( int j = 0; j < num_users.length; j++ ) {
			result[j] = addUsers(j,num_users[j],over_milliseconds);
		}
		return result;
	}
	
	/** Adds users to the test being run, assuming there is capacity to do so. */
	public synchronized int addUsers( int entry_index, int iHowMany, long over_milliseconds ) {
		// Returns 0 unless the engine is RUNNING.
		if (_status != EngineStatus.RUNNING) {
			if( _debug_add_user ) Debug.log.out("LocalPlaybackEngine:addUsers() Not running test. Not adding "+iHowMany);
			return 0;
		}
		int user_limit = 0;
		//Figure out which capacity we should use based on (real browser or virtual user)
		if(_config.getLoadProfile().getEntries().get(entry_index).getITestcase() instanceof HTTPTestCase ) {
			user_limit = _max_user_capacity;
		} else {
			user_limit = _max_real_user_capacity;
		}
		// The limit is checked against all users in the group, not only this entry. If the group
		// already exceeds the limit, no users are started and 0 is returned.
		if ((iHowMany + _users.size()) > user_limit) {
			int requested = iHowMany;
			iHowMany = Math.max(0, user_limit - _users.size());
			if( _debug_add_user ) Debug.log.out("LocalPlaybackEngine:addUsers() requested addition of "+requested+" would exceed the EngineUserCapacity property...will only add "+iHowMany);
		}

		if( _debug_add_user ) Debug.log.out("LocalPlaybackEngine:addUsers() Adding "+iHowMany);
		
		ProfileEntryMetricSetDefinition entry_def = _config.getTestDescription().getTestDefinitions().getProfileEntryDefinitions().get(entry_index);
		LoadProfileEntry entry = entry_def.getProfileEntry();
		if( entry.getStartMode() == LoadProfileEntry.StartMode.RANDOM ) {
			for( int j = 0; j < iHowMany; j++ ) {
				// In random mode each user gets its own delay, uniform in [0, over_milliseconds).
				// Other start modes start all users at once with no delay.
				long lDelay = (long) (_random.nextDouble() * over_milliseconds);
				this.createAndStartNewUsers(entry_index, entry_def, lDelay, 1);
				if( _debug_add_user ) Debug.log.out("LocalPlaybackEngine:addUsers() Started playback of "+entry_def.getName()+" with VUs: "+iHowMany+", delay="+lDelay);
			}
		} else {
			createAndStartNewUsers(entry_index, entry_def, 0, iHowMany);
			if( _debug_add_user ) Debug.log.out("LocalPlaybackEngine:addUsers() Started playback of "+entry_def.getName()+" with VUs: "+iHowMany);
		}
		if( _debug_add_user ) Debug.log.out("LocalPlaybackEngine:addUsers() Total number of VUs is: "+_users.size());
		
		
		return iHowMany;
	}
	
	private void createAndStartNewUsers(int entry_index, ProfileEntryMetricSetDefinition entry_def, long delay, int number) {
		for( int i = 0; i < number; i++ ){
			// A browser testcase that is not a SteppedTestcase throws partway through the loop,
			// after the earlier users have already started.
			final UserContext user_context = entry_def.getProfileEntry().createUserContext(_config, ReplayMode.UNATTENDED);
			user_context.setReplayContext(_context);

			IVirtualUser user;
			if( entry_def.getProfileEntry().getITestcase() instanceof BrowserTestcase ) {
				BrowserSpecification browser_spec = entry_def.getProfileEntry().getBrowserSpecification();
				if( browser_spec == null ) browser_spec = new BrowserSpecification(BrowserConfigurationManager.getInstance().getDefaultBrowser());
				if( entry_def.getProfileEntry().getITestcase() instanceof SteppedTestcase ) {
					user = new SteppedBrowserVirtualUser( _users, entry_def, browser_spec, user_context, new ParameterProvider(_param_provider), _accumulator );
				} else {
					throw new IllegalArgumentException("Unsupported testcase type: "+entry_def.getProfileEntry().getITestcase().getClass().getSimpleName());
				}
			} else {
				user = new VirtualUser( _users, user_context, new ParameterProvider(_param_provider), entry_def, _accumulator, _global_state);
			}
			// The save delegate needs the user's state, so it is attached after the user is
			// created. All configuration happens before play().
			user_context.getNetworkContext().setContentSaveDelegate(new OptimizedSaveDelegate(user.getUserState(),_context));
			configureLogging(user,entry_def);
			_users.configureRepeatConroller(user,entry_index);
			user.setStartupDelay(delay);
			if( _connection_tracker != null ) user.addVUEventListener( _connection_tracker.getListener() );
			user.play();
		}
	}
	
	private void configureLogging( IVirtualUser user, ProfileEntryMetricSetDefinition entry_def ) {
		// Only the first _vus_to_archive users across all entries are archived. One ArchivedBC is
		// created lazily per entry definition and reused.
		if ( _archive == null ) return; /* logging is disabled */
		if ( _vus_to_archive == 0 ) return; /* limit reached */
		ArchivedBC bc_archive;
		bc_archive = _bc_archives.get(entry_def);
		if ( bc_archive == null ) {
			bc_archive = _archive.createBC();
			_bc_archives.put(entry_def,bc_archive);
		}
		ArchivedVU vu_archive = bc_archive.createVU();
		user.setArchive(vu_archive);
		_vus_to_archive--;
	}

	/** Called before a load test is started. Sends the provided text file from the load controller to the load engine. */
	public void sendFile( byte[] bArray, String strFileName ) throws java.io.IOException {
		if( _debug_sendFile ) Debug.log.out("LocalPlaybackEngine:sendFile() called with "+strFileName);
	}
	
	/** Called by controller to send test file (dat, properties, producers) directly to load engine. */
	public void sendFile( SerializableFile content ) throws IOException {
		// no-op.
	}
	
	@Override
	public SerializableFile downloadFile(IFilePath path) throws IOException {
		return new SerializableFile(path);
	}

	@Override
	public Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> files) {
		// do not bother sending over files because they are already accessible on the file system
		return Collections.emptyList();
	}

	/** Configures an upload manager in the load engine. Files are initially assumed to have been distributed. */
	public synchronized void initializeUploadManager(UploadFileManager manager) throws IOException {
		_users.setFileContentProvider(manager.loadContentProvider());
	}

	/**
	 * The status is set before listeners are notified, and they receive its ordinal. The
	 * dispatcher forwards each call to every listener registered through
	 * addPlaybackEngineStatusListener().
	 */
	private void setStatus(EngineStatus status) {
		_status = status;
		_listener.statusChanged(status.ordinal());
	}
	/**
	 * Returns the current engine status.
	 */
	public EngineStatus getStatus(){
		return _status;
	}
	/**
	 *  Returns the current engine log. If the log exceeds the given limit,
	 *  a partial log will be returned instead.
	 */
	
	public DataBlock collectDiagnosticLog( final int limit ) throws IOException {
		return AgentApplication.collectDiagnosticLog(Debug.log,limit,true);
	}
	
	/**Resets the engine log if it is of expected size. Type safety is provided to prevent reseting wrong log file.*/
	public boolean resetDiagnosticLog( long expected_size ) throws IOException {
		return ((FileAndConsoleLogger)Debug.log).resetLog(expected_size);
	}
	
	public void setIdleTermination( boolean enabled, Duration duration ) {
		//no-op
	}

	public Duration getIdleTerminationDuration() {
		//no-op
		return null;
	}
	
	public boolean isIdleTerminationEnabled() {
		//no-op
		return false;
	}
	
	
	/** Registers a listener that receives engine status changes. */
	public void addPlaybackEngineStatusListener( PlaybackEngineStatusListener listener ) {
		_listener_manger.addTarget(listener);
	}
	/**
	 * This is declared before _listener, which needs it when fields are initialized.
	 */
	private final MethodDispatcher _listener_manger = new ConcurrentMethodDispatcher(PlaybackEngineStatusListener.class);
	protected final PlaybackEngineStatusListener _listener = (PlaybackEngineStatusListener) MethodDispatcher.getImplementation(_listener_manger);
	
	////////////////////////////////////////////////////////////////////////////////////
	//
	//  Local playback engine management.
	//
	////////////////////////////////////////////////////////////////////////////////////
	private static Reference<LocalPlaybackEngine> INSTANCE;
	private VUConfigurationData _config;
	private ReplayContext _context;
	private VUMetricsAccumulator _accumulator;
	private LiveMetricsAccumulator _live_accumulator;
	/**
	 * Returns null if no engine was created or its soft reference has been cleared.
	 */
	private static synchronized LocalPlaybackEngine peekInstance() {
		LocalPlaybackEngine lpe = null;
		if( INSTANCE != null ) lpe = INSTANCE.get();
		return lpe;
	}
	
	/**
	 * The LinkageError catch lets this return false when RemotePlaybackEngine cannot be loaded.
	 */
	public static boolean instanceIsRemoteEngine() {
		LocalPlaybackEngine engine = peekInstance();
		if( engine == null ) {
			return false;
		} else {
			try {
				return engine instanceof RemotePlaybackEngine;
			} catch ( LinkageError noway ) {
				return false;
			}
		}
	}

	public static synchronized LocalPlaybackEngine getInstance() throws RemoteException {
		LocalPlaybackEngine lpe = peekInstance();
		if( lpe == null ) lpe = new LocalPlaybackEngine(createDefaultRmiClientSocketFactory());
		return( lpe );
	}
	
	/**
	 * Mock instances are not registered, so each call creates a new one.
	 */
	public static synchronized LocalPlaybackEngine createMockInstance() throws RemoteException {
		return new LocalPlaybackEngine(createDefaultRmiClientSocketFactory(),true);
	}
	
	private static Version getVersionFromPlugin() {
		SystemProperties props = SystemProperties.getInstance();
		return props.getEngineVersion();
	}


	private int _live_sample_period = 2000;
	private VUSampler _sampler = null;
	private VUSampler _live_sampler = null;
	private final MostRecentSampleCache _mru_live_sample_cache = new MostRecentSampleCache();
	private final CachingLiveSampleReceiver _live_sample_cache = new CachingLiveSampleReceiver();
	private final ReusableSampleCache _live_cache = new CompositeLiveSampleCache(_mru_live_sample_cache,_live_sample_cache);
	private final AtomicReference<BlockingQueue<EngineSampleList>> _test_cache = new AtomicReference<BlockingQueue<EngineSampleList>>();
	private VUGroup _users = new VUGroup();
	private Random _random = new Random();

	private ParameterSetProvider _param_provider = null;
	private final iSystem _system;
	protected int _max_user_capacity = 0;	
	protected int _max_real_user_capacity = 0;
	protected int _starting_user_capacity = 0;
	/**
	 * Long.MAX_VALUE forces the first recalcMemoryBaseline() call to set the baseline.
	 */
	private long _baseline_memory = Long.MAX_VALUE;
	private int _baseline_physical_memory_used = 0;
	private long _total_memory = 0;
	private long _mem_available_for_vus;
	private static final int DEFAULT_MAXIMUM_LOAD = 70;
	private static final float MEMORY_USAGE_LIMIT = 0.80f;
	private static final int MAX_OS_MEMORY_PERCENT_USAGE = 60;
	private static final int MAX_DISK_PERCENT_USAGE = 80;
	private static final long DEFAULT_PER_USER_MEM_CONSUMPTION = 1000l;
	private volatile EngineStatus _status = EngineStatus.IDLE;
	private PriorityClass _previous_engine_process_priority = null;
	private ConnectionTracker _connection_tracker = null;
	private IContextualUserState _global_state;
	
	private SystemPerformanceMonitor _monitor = null;
	private SystemPerformanceMonitor _live_monitor = null;
	private final EngineCPUFilter _cpu_filter = new EngineCPUFilter( 30 );

	public static String RMI_SERVER_NAME = "WPEngine";
	private String _strName = "local";
	
	private ArchivedTest _archive = null;
	// TODO: consider a map that weakly references the keys.
	private HashMap<ProfileEntryMetricSetDefinition,ArchivedBC> _bc_archives = null;
	private int _vus_to_archive = 0;
	
	public static boolean _debug_add_user = DebugProperties.getDebugState("LocalPlaybackEngine.add_user");
	public static boolean _debug_metrics = DebugProperties.getDebugState("LocalPlaybackEngine.metrics");
	public static boolean _debug_sendFile = DebugProperties.getDebugState("LocalPlaybackEngine.sendFile");
	public static boolean _debug_dump_threads = DebugProperties.getDebugState("LocalPlaybackEngine.dump_threads");
	
	private final EngineClientSocketFactory _local_client_socket_factory;

	protected static EngineClientSocketFactory createDefaultRmiClientSocketFactory() {
		EngineClientSocketFactory factory = new EngineClientSocketFactory();
		// Be most friendly to the engine.
		factory.setPerformancePreferences( 0, 2, 1 );
		factory.setSocketTimeout( SystemProperties.getInstance().getDefaultAgentReadTimeout() ); // TODO: get this value at read points! system prop may be late arriving
		return factory;
	}
	
	protected final static EngineServerSocketFactory LOCAL_SERVER_FACTORY = EngineServerSocketFactory.registerInstance( SystemProperties.getInstance().getEngineRMIAddress() );
	static{
		// Be most friendly to the engine.
		LOCAL_SERVER_FACTORY.setPerformancePreferences( 0, 2, 1 );
	}
	
	public static final String COMMAND_RESET_ERROR_LIMITER = "resetErrorLimiter", 
							   COMMAND_SET_MAXIMUM_CAPACITY = "setMaximumCapacity", 
							   COMMAND_SET_GLOBAL_STATE = "setGlobalState", 
							   COMMAND_RUN_GC = "runGC",
							   COMMAND_SET_GLOBAL_VARIABLE = "setGlobalVariable";
	
	/**
	 * Requires a configuration whose accumulator has a test summary accumulator.
	 */
	private void resetErrorLimiter( int page_errors, int total_errors ) {
		_accumulator.getTestSummaryAccumulator().resetErrorLimiter( page_errors, total_errors );
	}
	
	private void setGlobalState( IContextualUserState global_state ) {
		_global_state = global_state;
	}
	
	public List<BrowserSpecification> getSupportedBrowsers() throws RemoteException {

		if( BrowserConfigurationManager.getInstance().getBrowsers().size() == 0 ) {
			BrowserConfigurationManager.getInstance().autoDetect();
		}
		List<BrowserSpecification> browsers = new ArrayList<BrowserSpecification>();
		for (Browser browser : BrowserConfigurationManager.getInstance().getBrowsers()) {
			browsers.add( new BrowserSpecification( browser ) );
		}
		return browsers;
	}
	
	/**
	 * params[0] names the command, and arguments follow by position. A missing argument throws
	 * ArrayIndexOutOfBoundsException. setGlobalVariable needs setGlobalState to have been received
	 * first.
	 */
	public Object receiveCommand( Object[] params ) throws RemoteException {

		if ( params.length <= 0 ) {
			throw new IllegalArgumentException( "0 parameters." );
		} else if ( COMMAND_RESET_ERROR_LIMITER.equals( params[0] ) ) {
			resetErrorLimiter( getInt( params[1] ), getInt( params[2] ) );
		} else if ( COMMAND_SET_MAXIMUM_CAPACITY.equals( params[0] ) ) {
			setMaximumCapacity( getInt( params[1] ) );
		} else if ( COMMAND_SET_GLOBAL_STATE.equals( params[0] ) ) {
			setGlobalState( (IContextualUserState) params[1] );
		}  else if ( COMMAND_SET_GLOBAL_VARIABLE.equals( params[0] ) ) {
			_global_state.setUserVariable((String) params[1], UserVariables.create((String) params[2]));
		} else if ( COMMAND_RUN_GC.equals( params[0] ) ) {
			System.gc();
		} else {
			throw new IllegalArgumentException( "Command not recognized." );
		}
		return null;
	}
	
	/**
	 * Accepts an Integer or a numeric String. Anything else throws IllegalArgumentException, and
	 * null throws NullPointerException.
	 */
	private static int getInt( Object integer ) {
		if      ( integer instanceof Integer ) return (Integer) integer;
		else if ( integer instanceof String  ) return Integer.parseInt( (String) integer );
		else throw new IllegalArgumentException( integer.toString() );
	}
}
