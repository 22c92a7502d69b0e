package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.ErrorExclusionRule;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.aldelix.util.iNamed;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.analysis.TimeRangeSampleFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;
import com.dalvinia.repository.storage.UuidItemId;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.ResourceMetadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** 
 * The primary object holding loadtest results for a single loadtest run.
 * Inferred from a LoadtestResultDefinition object as well as the actual
 * metric data which results from the test.
 *  
 */
public class LoadtestResult implements iNamed, Serializable, RepositoryItemReferrer {
	
	/**
	 * @param profile
	 */
	public LoadtestResult(LoadProfile profile) {
		// The same profile serves as both the profile and the parent, and no clone is made.
		LoadtestResultDefinition definition = LoadtestResultFactory.createLoadtestResultDefinition(profile, new MetricCollectionConfiguration());
		init(definition, profile, profile);
		setName("replay result"); // default for auto-generated name
	}
	
	public LoadtestResult(LoadProfile parent_profile, Repository repository, MetricCollectionConfiguration collection_config) {
		LoadProfile profile;
		try {
			// The clone receives the engine-specific limits so that parent_profile keeps the
			// user's settings. If cloning fails, the constructor returns with no definition,
			// profile or name set.
			profile = (LoadProfile)parent_profile.clone();
		}
		catch(CloneNotSupportedException e) {
			Debug.log.out("LoadtestResult.LoadtestResult()", e);
			return;
		}
		LoadtestResultDefinition definition = LoadtestResultFactory.createLoadtestResultDefinition(profile, collection_config);
		init(definition, profile, parent_profile);  // the result keeps a clone of the original profile
		// Uses the clone, which carries the same name as the parent profile.
		setName(createName(_profile, repository));
		_user_level_selector = parent_profile.getUserLevelSelector();
	}
	public LoadtestResult(LoadtestResultDefinition definition, LoadProfile profile, LoadProfile parent_profile) {
		init(definition, profile, parent_profile);
	}
	
	private void init(LoadtestResultDefinition definition, LoadProfile profile, LoadProfile parent_profile) {
		_definition = definition;
		_profile = profile;
		_parent_profile = parent_profile;
		
		// Sets for the summary, server and engine definitions are prepared in that order on the
		// current map.
		this.getMetricSetMap().prepareSets(definition.getTestSummaryDefinition());
		this.getMetricSetMap().prepareSets(definition.getServerDefinition());
		this.getMetricSetMap().prepareSets(definition.getEngineDefinition());
	}
	
	@Override
	public String getName() {
		return _name;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Create a name for a new result object that doesn't duplicate existing names.
	 * @param repository
	 * @return
	 */
	public static String createName(LoadProfile profile, Repository repository) {
		List<String> names = new ArrayList<String>();
		for(LoadtestResult result : repository.getTestResultList()) {
			names.add(result.getName());
		}
		String name = profile.getName();
		return NameManager.synthesizeName(name, names);
	}

	@Override
	public void setName(String name) {
		_name = name;
	}

	/**
	 * Whether this load test result has been uploaded to the portal for storage
	 * @return
	 */
	public boolean isUploadedToPortal() {
		return _uploaded_to_portal;
	}
	/**
	 * Set whether this load test result has been uploaded to the portal for storage
	 * @param uploaded
	 */
	public void setUploadedToPortal(boolean uploaded) {
		_uploaded_to_portal = uploaded;
	}

	/**
	 * Gets the S3 URL for this test result.
	 * @return The S3 URL or null if not uploaded
	 */
	public String getS3Url() {
		return _s3_url;
	}

	/**
	 * Sets the S3 URL for this test result.
	 * @param s3Url The S3 URL
	 */
	public void setS3Url(String s3Url) {
		_s3_url = s3Url;
	}

	/**
	 * Sets the AI report bytes for this test result.
	 * @param aiReportBytes The AI report bytes to set
	 */
	public void setAiReportBytes(byte[] aiReportBytes) {
		_ai_report = aiReportBytes;
	}

	/**
	 * Gets the AI report bytes for this test result.
	 * @return The AI report bytes or null if not available
	 */
	public byte[] getAiReportBytes() {
		return _ai_report;
	}

	/** 
	 * Indicate what the result's creation time was.  Used to find out where it came from
	 * like when it was uploaded from the engine.
	 * @return
	 */
	public ResourceMetadata getMetadata() {
		// The field starts non-null, so this branch runs only when deserialization left it null.
		// The creation time is then taken from the start time.
		if(_metadata == null) {
			_metadata = new ResourceMetadata();
			_metadata.setCreationTimestamp(_start_time);
			_metadata.setNew(false);
		}
		return _metadata;
	}
	
	public long getStartTime() {
		return _start_time;
	}
	
	/**
	 * Call this one time only at the start of a load test 
	 * @param start_time
	 */
	public void setStartTime(long start_time) {
		// Resetting the stop time makes isComplete() false again.
		this._start_time = start_time;
		// would call createNewMapReference(), but nothing
		// has been added yet
		_stop_time = 0;
	}
	
	//**************************************************************************
	//* Completion Handling
	//**************************************************************************
	
	public long getStopTime() {
		return _stop_time;
	}
	
	/**
	 * Call this one time only at the end of a load test (possibly multiple
	 * times if intermediate load test results are being built)
	 * @param stop_time
	 */
	public void setStopTime(long stop_time) {
		// Every call swaps in a new map reference, including calls for intermediate results.
		this._stop_time = stop_time;
		// This is a place where we know that something has happened with the underlying
		// MetricSetMap, though we don't know specifically what
		createNewMapReference();
	}
	
	/**
	 * This is a method that extracts time indicating when the actual
	 * load rampdown phase of a test started.  This is NOT set during recording
	 * of a test, so it has to be inferred.
	 * 
	 * @return
	 */
	public long getRampdownTime() {
		// The result of a completed test is cached in a transient field with 0 meaning "not
		// computed", so it is recomputed after deserialization and on every call while the test
		// runs and its samples still grow. For example, with samples at elapsed 0, 10000, 20000,
		// 30000 ms and users 5, 10, 10, 8, load counts as live up to the 20000 sample. The 8 at
		// 30000 ends it, giving start + 20000, and adding a 10000 ms sample period gives start +
		// 30000.
		if(_inferred_rampdown_time == 0) {
			TestSummaryMetricDefinition summary_def = getDefinition().getTestSummaryDefinition();
			IMetricSet set = getMetricSetMap().getSet(summary_def.getSetId());
			int last_num_users = 0;
			int time_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			int users_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
			// Load starts out counted as live, and an equal user count keeps the previous state. A
			// flat stretch therefore keeps moving the latch forward until the count first drops.
			boolean test_is_live = true; // To make set of transitions on what's changing in update data
			for(ISample sample : set.getSampleList()) {
				Number time = (Number)sample.getMetric(time_index);
				Number users = (Number)sample.getMetric(users_index);
				if(users.intValue() > last_num_users) {
					test_is_live = true;
				} else if(users.intValue() < last_num_users) {
					test_is_live = false;
				}
				last_num_users = users.intValue();
				
				// latch on last time we saw load increasing
				if(test_is_live) {
					// ELAPSED_TIME is relative to the test start, so the start time is added to
					// get an absolute time.
					_inferred_rampdown_time = _start_time + time.longValue();
				}
			}
			
			// tack on an extra sample duration because that's how long the test
			// carries on at steady state before beginning rampdown
			_inferred_rampdown_time += getLoadProfile().getSamplePeriod();
		}
		// possible that this is semi-expensive so just return cached value
		final long rampdown_time = _inferred_rampdown_time;
		if(!isComplete())
			_inferred_rampdown_time = 0;
		return rampdown_time;
	}

	public void setRampdownTime(long rampdown_time) {
		_rampdown_time = rampdown_time;
	}
	
	/**
	 * Indicate whether the LoadtestResult is still receiving data from
	 * some live process.  For example, this would indicate whether a live
	 * display should be updating or not.
	 * @return
	 */
	public boolean isComplete() {
		// A stop time of 0 means the test is still running.
		if(_stop_time > 0) {
			return true;
		}
		return false;
	}
	
	public long getDuration() {
		if(_stop_time > 0) {
			return _stop_time - _start_time;
		}
		// While the test is running the duration grows with the wall clock.
		return System.currentTimeMillis() - _start_time;
	}
	
	//**************************************************************************
	//* Metric Sets
	//**************************************************************************
	
	public LoadtestResultDefinition getDefinition() {
		return _definition;
	}
	
	/**
	 * Returns the familiar flat metric set map
	 * @return
	 */
	public synchronized MetricSetMap getMetricSetMap() {
		// Synchronized so it cannot run in the middle of createNewMapReference.
		return _metric_sets_reference.getItem();
	}
	
	//**************************************************************************
	//* Error Handling
	//**************************************************************************
	
	/**
	 * Returns any errors reported during playback of this result
	 */
	public List<Error> getErrors() {
		ErrorListCache cached_list;
		
		// Only creating and registering the cache happens under this object's lock. Building the
		// list happens afterwards under the modification lock.
		synchronized(this) {
			cached_list = _error_list;
			if(cached_list == null) {
				cached_list = new ErrorListCache();
				IMetricSet set = cached_list.getMetricSet();
				// A missing summary set is not cached, so every later call checks again.
				if (set == null)
				{
					System.out.println("[LoadtestResult.getErrors] No metric set - returning empty list");
					return Collections.emptyList();
				}
				set.addMetricSetListener(cached_list);
				_error_list = cached_list;
			}
		}
		
		List<Error> errors = cached_list.getErrors();
		return errors;
	}
	
	/**
	 * Indicates if there is at least one error that is NOT just a warning
	 * @return
	 */
	public boolean hasSeriousError() {
		// The copy is iterated rather than the returned view.
		for(Error err : new ArrayList<Error>(getErrors())) {
			if(!err.isWarningOnly()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Caches the error list through a weak reference, so that the list can be
	 * reclaimed and is rebuilt on demand.  The cached reference is dropped
	 * whenever a sample is added to the summary metric set.
	 */
	class ErrorListCache implements MetricSetListener {
		/**
		 * Return the cached list, building it under the modification lock
		 * if it is no longer available.
		 * @return
		 */
		public List<Error> getErrors() {
			List<Error> errors = null;
			
			// The weak reference lets the built list be reclaimed at any time. It is then rebuilt
			// under the same modification lock that sampleAdded uses to clear it.
			synchronized(MetricStorageService.getModificationLock()) {
				if(_error_list_ref != null) {
					errors = _error_list_ref.get(); // will be null if the set changed
				}
				
				if(errors == null) {
					errors = buildErrorList();
					_error_list_ref = new WeakReference<List<Error>>(errors);
				}
				
				// Once the test is complete, no more data should arrive, so a
				// monitor is registered that reports if a sample is still added.
				if(!_final_list_built && LoadtestResult.this.isComplete()) {
					_final_list_built  = true;
					getMetricSet().addMetricSetListener(new ErrorListInvalidationMonitor());
				}
			}
			
			// Callers get a read-only view and cannot change the cached list.
			return Collections.unmodifiableList(errors);
		}
		
		/**
		 * Called when a sample is added.  Drops the reference to the cached
		 * error list so it gets rebuilt on the next request.
		 */
		@Override
		public void sampleAdded(IMetricSet metrics, ISample sample) {
			synchronized(MetricStorageService.getModificationLock()) {
				_error_list_ref = null;
				_final_list_built = false; // will be running computations again when sample added
			}
		}
		@SuppressWarnings("unchecked")
		private List<Error> buildErrorList() {
			// Identity-based, so the same Error instance appearing in several samples is listed
			// once. Two distinct but equal Error objects are both kept.
			Set<Error> seen = Collections.newSetFromMap(
					new IdentityHashMap<Error, Boolean>());
			List<Error> errors = null;
			
			synchronized(MetricStorageService.getModificationLock()) {
				TestSummaryMetricDefinition summary_def = getDefinitionSet();
				IMetricSet set = getMetricSetMap().getSet(summary_def.getSetId());
				
				int error_list_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
				
				for(ISample sample : set.getSampleList()) {
					List<Error> error_list = (List<Error>)sample.getMetric(error_list_index);
					// errors stays null until some sample carries a list. If no sample does, the
					// empty list is returned.
					if(error_list == null) continue; // can happen with partial results
					if (errors == null) {
						errors = new ArrayList<Error>();
					}
					
					for (Error e : error_list) {
						if (seen.add(e)) {
							errors.add(e);
						}
					}
				}
			}
			
			if(errors == null) {
				return Collections.emptyList();
			}
			return errors;
		}
		
		private TestSummaryMetricDefinition getDefinitionSet() {
			return getDefinition().getTestSummaryDefinition();
		}
		
		IMetricSet getMetricSet() {
			return getMetricSetMap().getSet(getDefinitionSet().getSetId());
		}
		
		private boolean _final_list_built = false;
		private Reference<List<Error>> _error_list_ref;
	}
	
	/**
	 * Class that just lets you know if at least one sample
	 * has been added after the error list _should_ have been final.
	 */
	private static class ErrorListInvalidationMonitor implements MetricSetListener {
		public ErrorListInvalidationMonitor() {
			// Records the stack of the thread that built the "final" error list. This trace is
			// printed if data arrives afterwards.
			_stack_trace.fillInStackTrace();
		}
		@Override
		public void sampleAdded(IMetricSet metrics, ISample sample) {
			Debug.log.out("LoadtestResult$ErrorListInvalidationMonitor.sampleAdded - received data after \"final\" test results built. Stack trace at last final result list:", _stack_trace);
			// The monitor removes itself after the first late sample, so the message is logged
			// only once.
			metrics.removeMetricSetListener(this);
		}
		private final Exception _stack_trace = new Exception();
	}
	
	//**************************************************************************
	//* Profile
	//**************************************************************************
	
	/**
	 * Return the specific profile that was used for these tests.  The returned
	 * object is the one that had resource limits modified to the specific
	 * limits for the load test engine when it was run.  This is so that
	 * the originally passed-in object doesn't get hosed with test engine-
	 * specific limits..
	 * @return
	 */
	public LoadProfile getLoadProfile() {
		return _profile;
	}
	/**
	 * Returns the load profile as passed to the test engine.  This ensures
	 * that no test-engine specific limitations will be grafted onto the
	 * "master" load profile that might affect what the user needs to see. 
	 */
	public LoadProfile getParentProfile() {
		return _parent_profile;	
	}
	
	//**************************************************************************
	//* Analysis
	//**************************************************************************
	
	/**
	 * Returns the default settings used for computing performance metrics
	 * from this load test.  Typically use overrides of specific methods
	 * that go to the specific analyzers so that the correct thresholds
	 * are used by those specific analyzers.
	 * @return
	 */
	public LoadtestAnalysisSettings getAnalysisSettings() {
		if (_analysis_settings == null)
		{
			// The default is not stored in _analysis_settings, so getConfiguredAnalysisSettings()
			// still returns null until setAnalysisSettings is called.
			LoadtestAnalysisSettings settings = LoadtestAnalysisSettings.getDefaultSettings();
			
			/* If bandwidth metrics only enabled, turn OFF analyze by users */
			if (_profile.getMetricCollectionConfig().isBandwidthMetricsOnly())
				(settings = new LoadtestAnalysisSettings(settings)).setAnalyzeByUsersEnabled(false);
			
			return settings;
		}
		return _analysis_settings;
	}
	public void setAnalysisSettings(LoadtestAnalysisSettings settings) {
		_analysis_settings = settings;
	}
	public LoadtestAnalysisSettings getConfiguredAnalysisSettings() {
		return _analysis_settings;
	}

	/**
	 * Returns the maximum number of concurrent users to analyze in assembling
	 * the capacity table.  Accounts for the setting in the user analysis
	 * settings governing whether to use only the end-of-ramp users or
	 * the overall max users.
	 * @return
	 */
	public int getMaxUsersToAnalyze() {
		/* If our saved value is valid, use it.  If test is not complete
		 * however, never cache results */
		if (_max_users_to_analyze > 0 && isComplete())
			return _max_users_to_analyze;
		
		// While the test runs (stop time 0) every sample so far counts.
		long max_time = isComplete() ? getStopTime() : Long.MAX_VALUE;
		if(getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled()) {
			max_time = getRampdownTime(); // only take measurements at steady state
		}
		
		int max_users = getMaxUsers(max_time);
		
		// Only a result from a completed test is cached. A maximum of 0 is never cached and is
		// recomputed on each call.
		if (_max_users_to_analyze <= 0 && isComplete())
			_max_users_to_analyze = max_users; //store value for later
		
		return max_users;
	}
	
	/**
	 * Returns maximum number of concurrent users, whether during steady state 
	 * or rampdown
	 */
	public int getMaxUsers() {
		// Same caching rule as getMaxUsersToAnalyze, but bounded by the stop time only.
		if (_max_users > 0 && isComplete())
			return _max_users;
		
		int max_users = getMaxUsers(isComplete() ? getStopTime() : Long.MAX_VALUE);
		if (_max_users <= 0 && isComplete())
			_max_users = max_users;
		
		return max_users;
	}
	
	private int getMaxUsers(long max_time) {
		TestSummaryMetricDefinition summary_def = getDefinition().getTestSummaryDefinition();
		IMetricSet set = getMetricSetMap().getSet(summary_def.getSetId());
		int users_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		if(users_index == -1) {
			throw new IllegalArgumentException("LoadtestResult.getMaxUsers() - can't find TOTAL_USERS metric!");
		}
		
		int time_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		if(time_index == -1) {
			throw new IllegalArgumentException("LoadtestResult.getMaxUsers() - can't find ELAPSED_TIME metric!");
		}
		
		int max_users = 0; 
		
		// Samples are taken in list order and the loop stops at the first one past max_time.
		// ELAPSED_TIME must hold a Long, otherwise the cast fails. For example, with start 1000
		// and max_time 31000, a sample at elapsed 30000 is included and one at 40000 ends the
		// scan. While the test runs, callers pass Long.MAX_VALUE, so every sample so far counts.
		for(ISample sample : set.getSampleList()) {
			Long time = (Long)sample.getMetric(time_index);
			if(time+_start_time > max_time) {
				break;
			}
			Number users = (Number)sample.getMetric(users_index);
			if(users.intValue() > max_users) {
				max_users = users.intValue();
			}
		}
		
		return max_users;
		
	}
	
	/**
	 * Tests whether a particular UserLevel actually has samples
	 */
	public boolean hasSampleFor(UserLevel level) {
		int min;
		int max;
		// A single value is treated as a range with equal bounds. Both bounds are inclusive.
		if(level.isRange()) {
			min = level.getMinimum();
			max = level.getMaximum();
		} else {
			min = level.getValue().intValue();
			max = level.getValue().intValue();
		}
		
		TestSummaryMetricDefinition summary_def = getDefinition().getTestSummaryDefinition();
		IMetricSet set = getMetricSetMap().getSet(summary_def.getSetId());
		int users_index = summary_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		if(users_index == -1) {
			Debug.log.out("LoadtestResult.getMaxUsers() - can't find TOTAL_USERS metric?");
			return false;
		}
		
		for(ISample sample : set.getSampleList()) {
			Number users = (Number)sample.getMetric(users_index);
			int user_value = users.intValue();
			if((user_value >= min) && (user_value <= max)) {
				return true;
			}
		}
		return false;
	}
	
	public UserLevelSelector getUserLevelSelector() {
		return _user_level_selector;
	}
	public void setUserLevelSelector(UserLevelSelector user_level_selector) {
		_user_level_selector = user_level_selector;
	}
	
	public int getNumberSamples() {
		IMetricSet set = getMetricSetMap().getSet(_definition.getTestSummaryDefinition().getSetId());
		// Returns 0 when the summary set has not been prepared in the current map.
		if (set == null)
		{
			return 0;
		}
		
		return set.getNumberSamples();
	}
	
	/**
	 * Test Identifier that is checked in during "sync" operations
	 */
	public UUID getTestId() {
		return _id;
	}
	
	//**************************************************************************
	//* Serialization Overrides
	//**************************************************************************
	
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		
		// A stream that carries the map in the deprecated _metric_sets field is wrapped in a
		// reference here. The field is then nulled so only _metric_sets_reference is used
		// afterwards.
		if(_metric_sets != null) {
			_metric_set_ids_to_testcases = null;
			
			_metric_sets_reference = new RepositoryItemReference<MetricSetMap>(_metric_sets);
			_metric_sets = null;
		}
		
		// The result is added as soon as its own fields are read. It therefore reaches the
		// collection even if reading a later object in the same stream fails.
		Collection<LoadtestResult> partial_storage = PARTIAL_RESULT_STORAGE_ACCESS.get();
		if(partial_storage != null) {
			partial_storage.add(this);
		}
	}
	
	/**
	 * Synchronized together with getMetricSetMap(), so a reader never gets the reference after it
	 * has been deleted. The same MetricSetMap object is kept under a new reference. Cached
	 * testcase lookups are cleared, but _transaction_map is not.
	 */
	private synchronized void createNewMapReference() {
		_metric_set_ids_to_testcases = null;
		
		// Fetch the map before the old reference is deleted
		MetricSetMap map = _metric_sets_reference.getItem();
		
		_metric_sets_reference.delete();
		_metric_sets_reference = new RepositoryItemReference<MetricSetMap>(map);
		
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException, ClassNotFoundException {
		/*  Allow tracing references from within writeObject() to top-level
		 *  object.  This is required for transient fields within results.
		 */
		if(stream instanceof ExtendedWptObjectOutputStream) {
			((ExtendedWptObjectOutputStream)stream).getContext().startObject(this);
		}
		
		stream.defaultWriteObject();
		
		if(stream instanceof ExtendedWptObjectOutputStream) {
			((ExtendedWptObjectOutputStream)stream).getContext().finishObject(this);
		}
		return;
	}
	
	/**
	 * Indicate a Collection object that should be filled with loadtest result
	 * data even if de-deserialization of the overall loadtest result fails
	 * to complete.  The collection is not thread-safe, so ObjectStream
	 * writing and reading of the object bound to the calling thread should
	 * both be done in the same thread in order for the collection to gain
	 * successfully read data.
	 * 
	 * Make sure to reset the thread local when done with the object.
	 */
	public static void setPartialResultStorage(Collection<LoadtestResult> storage) {
		PARTIAL_RESULT_STORAGE_ACCESS.set(storage);
	}
	
	//**************************************************************************
	//* Filter Interface
	//**************************************************************************
	
	/**
	 * Returns a filter that can be added to other filtered analyzers to 
	 * modify their behavior to meet our own needs.  Normally, one of these
	 * gets passed to a FilteredSampleAnalyzer constructor.
	 */
	public LoadtestAnalysisFilter getAnalysisFilter() {
		LoadtestAnalysisFilter filter = new LoadtestAnalysisFilter();
		
		LoadtestAnalysisSettings settings = getAnalysisSettings();
		if(settings.isIgnoreRampdownInUserAnalysisEnabled()) {
			// The filter takes a time relative to the test start. For example, rampdown at start +
			// 30000 gives 30000.
			filter.addFilter(new TimeRangeSampleFilter(getRampdownTime() - getStartTime()));
		}
		
		return filter;
	}
	
	//**************************************************************************
	//* Test Plan
	//**************************************************************************
	
	/**
	 * Add a source code step as it was recorded
	 * @param step
	 */
	public void addCompletedTestPlanStep(IHumanReadableTestPlanStep step) {
		_test_plan_steps.add(step);
	}
	
	/**
	 * Maps a transaction definition's set id to the wrapped transaction that was
	 * used for the test.  So, null is expected if the given metric set ID isn't
	 * a transaction's ID.
	 * @param metric_set_id
	 * @return
	 */
	public HttpTransaction findTransaction(int metric_set_id) {
		return getTransactionMap().get(metric_set_id);
	}
	
	/**
	 * Returns null if the metric set ID isn't a found transaction ID, or
	 * if the replay doesn't contain a transaction with the same ID.  Valid
	 * test cases should contain transactions w/ EXACTLY the same IDs.
	 * @param metric_set_id
	 * @param replay
	 * @return
	 */
	public HttpTransaction findReplayTransaction(int metric_set_id, HTTPTestCase replay) {
		HttpTransaction txn = findTransaction(metric_set_id);
		if(txn == null) {
			return null;
		}
		return replay.findTransactionById(txn.getTransactionId());
	}
	
	private Map<Integer, HttpTransaction> getTransactionMap() {
		if(_transaction_map != null) {
			return _transaction_map;
		}
		
		// Built once and never cleared. Engine summaries are added after the overall summary, so
		// for a repeated set id the transaction from the later definition wins.
		_transaction_map = new HashMap<Integer, HttpTransaction>();
		
		List<ProfileEntryMetricSetDefinition> profile_defs = new ArrayList<ProfileEntryMetricSetDefinition>();
		profile_defs.addAll(this.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions());
		for(EngineMetricSetDefinition engine_def : this.getDefinition().getEngineDefinition().getEngineList()) {
			profile_defs.addAll(engine_def.getTestSummaryDefinition().getProfileEntryDefinitions());
		}
		
		// Load profile -> steps -> transactions
		for(ProfileEntryMetricSetDefinition profile_def : profile_defs) {
			for(PageStepMetricSetDefinition page_def : profile_def.getPageStepMetricDefinitions()) {
				if(page_def instanceof PageMetricSetDefinition) {
					for(TransactionMetricSetDefinition txn_def : ((PageMetricSetDefinition)page_def).getTransactionDefinitions()) {
						_transaction_map.put(txn_def.getSetId(), txn_def.getTransaction());
					}
				}
			}
		}
		
		return _transaction_map;
	}
	
	public HTTPTestCase getTestcase(int metric_set_id) {
		if(_metric_set_ids_to_testcases == null) {
			_metric_set_ids_to_testcases = new HashMap<Integer, HTTPTestCase>();
		}
		// containsKey is checked instead of the value, so a null result is cached too and a miss
		// is not searched again.
		if(!_metric_set_ids_to_testcases.containsKey(metric_set_id)) {
			_metric_set_ids_to_testcases.put(metric_set_id, findTestcase(metric_set_id));
		}
		return _metric_set_ids_to_testcases.get(metric_set_id);
	}
	
	private HTTPTestCase findTestcase(int metric_set_id) {
		if(metric_set_id < 0) {
			return null;
		}
		
		// Engines are searched before the overall summary, and the first engine whose profiles
		// contain the id wins.
		for(EngineMetricSetDefinition engine : getDefinition().getEngineDefinition().getSubsets()) {
			TestSummaryMetricDefinition enginetest = engine.getTestSummaryDefinition();
			if(enginetest == null) continue;
			HTTPTestCase found = findTestcase(enginetest, metric_set_id);
			if(found != null) return found;
		}
		
		// Didn't have an engine with the correct id, so try overall
		return findTestcase(getDefinition().getTestSummaryDefinition(), metric_set_id);
	}
	private HTTPTestCase findTestcase(TestSummaryMetricDefinition def, int metric_set_id) {
		// profile profiles ARE the source files used by a load test.  Each one
		// of the profiles can correspond to any number of replays/hits.
		for(ProfileEntryMetricSetDefinition profile : def.getProfileEntryDefinitions()) {
			if(profile.findDefinition(metric_set_id) != null) {
				// Found the profile.  It is the sole holder of the original testcase
				// for replay.  HOWEVER, that testcase is NOT populated with URLs,
				// that must be found when that replay is examined!
				ITestcase testcase = profile.getProfileEntry().getITestcase();
				// A testcase that is not an HTTPTestCase yields null, and that null is cached by
				// getTestcase.
				return testcase instanceof HTTPTestCase ? (HTTPTestCase)testcase : null;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the engine definition containing the given metric set, or null
	 * if no engine contains it.
	 * @param metric_set_id
	 * @return
	 */
	public EngineMetricSetDefinition findEngine(int metric_set_id) {
		for(EngineMetricSetDefinition engine : getDefinition().getEngineDefinition().getSubsets()) {
			MetricSetDefinition msd = engine.findDefinition(metric_set_id);
			if(msd != null) {
				return engine;
			}
		}
		
		return null;	
	}
	
	public List<IHumanReadableTestPlanStep> getTestPlanSteps() {
		return _test_plan_steps;
	}
	
	//**************************************************************************
	//* Error Exclusion Rules
	//**************************************************************************
	
	/**
	 * Get all error exclusion rules configured for this test result
	 * @return Unmodifiable list of error exclusion rules
	 */
	public List<ErrorExclusionRule> getErrorExclusionRules() {
		if (_error_exclusion_rules == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(_error_exclusion_rules);
	}
	
	/**
	 * Add an error exclusion rule to this test result
	 * @param rule The error exclusion rule to add
	 */
	public void addErrorExclusionRule(ErrorExclusionRule rule) {
		if (_error_exclusion_rules == null) {
			_error_exclusion_rules = new ArrayList<>();
		}
		_error_exclusion_rules.add(rule);
		// Invalidate error list cache
		_error_list = null;
	}
	
	/**
	 * Remove an error exclusion rule from this test result
	 * @param rule The error exclusion rule to remove
	 * @return true if the rule was removed
	 */
	public boolean removeErrorExclusionRule(ErrorExclusionRule rule) {
		if (_error_exclusion_rules == null) {
			return false;
		}
		boolean removed = _error_exclusion_rules.remove(rule);
		if (removed) {
			// Invalidate error list cache
			_error_list = null;
		}
		return removed;
	}
	
	/**
	 * Check if an error should be excluded based on configured rules
	 * @param error The error to check
	 * @return true if the error matches any exclusion rule
	 */
	public boolean isErrorExcluded(com.aldelix.util.Error error) {
		if (_error_exclusion_rules == null || _error_exclusion_rules.isEmpty()) {
			return false;
		}
		
		for (ErrorExclusionRule rule : _error_exclusion_rules) {
			if (rule.matches(error)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get the count of errors that would be excluded by configured rules
	 * @return Number of errors excluded
	 */
	public int getExcludedErrorCount() {
		int count = 0;
		for (com.aldelix.util.Error error : getErrors()) {
			if (isErrorExcluded(error)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Get the count of historical page failures (pages with at least one error)
	 * excluding errors that match configured exclusion rules
	 * @return Number of pages that failed after exclusions
	 */
	public int getPageFailureCountAfterExclusions() {
		// Group errors by page (metric set ID)
		Map<Integer, List<com.aldelix.util.Error>> errorsByPage = new HashMap<>();
		
		for (com.aldelix.util.Error error : getErrors()) {
			// Extract metric set ID from PlaybackError
			int pageId = -1;
			// Errors that are not PlaybackErrors are grouped under id -1 and count as one page
			// here. getTotalPageFailureCount ignores them, so this count can exceed that total by
			// one.
			if (error instanceof PlaybackError) {
				pageId = ((PlaybackError) error).getMetricSetId();
			}
			errorsByPage.computeIfAbsent(pageId, k -> new ArrayList<>()).add(error);
		}
		
		// Count pages that still have at least one non-excluded error
		int pageFailures = 0;
		for (List<com.aldelix.util.Error> pageErrors : errorsByPage.values()) {
			boolean hasNonExcludedError = false;
			for (com.aldelix.util.Error error : pageErrors) {
				if (!isErrorExcluded(error)) {
					hasNonExcludedError = true;
					break;
				}
			}
			if (hasNonExcludedError) {
				pageFailures++;
			}
		}
		
		return pageFailures;
	}
	
	/**
	 * Get the total count of historical page failures (pages with at least one error)
	 * WITHOUT applying exclusion rules
	 * @return Number of pages that had errors
	 */
	public int getTotalPageFailureCount() {
		Set<Integer> pagesWithErrors = new HashSet<>();
		
		for (com.aldelix.util.Error error : getErrors()) {
			if (error instanceof PlaybackError) {
				pagesWithErrors.add(((PlaybackError) error).getMetricSetId());
			}
		}
		
		return pagesWithErrors.size();
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.repository.RepositoryItemReferrer#getId()
	 */
	@Override
	public RepositoryItemID getId() {
		// _id is a final field assigned once and restored by deserialization, so the id stays
		// stable across save and load. A new wrapper is created on every call.
		return new UuidItemId(_id);
	}

	//**************************************************************************
	//* Fields
	//**************************************************************************
	
	private final UUID _id = java.util.UUID.randomUUID();
	private String _name;
	private long _start_time = 0;
	private long _stop_time = 0;
	private long _rampdown_time = 0;
	private transient long _inferred_rampdown_time = 0;
	private LoadtestResultDefinition _definition;
    @Deprecated // in favor of version below
	private MetricSetMap _metric_sets = null;
	private RepositoryItemReference<MetricSetMap> _metric_sets_reference = new RepositoryItemReference<MetricSetMap>(new MetricSetMap());
	private transient ErrorListCache _error_list = null;
	private LoadProfile _profile;        // load profile with engine-modified parameter limits (enforced)
	private LoadProfile _parent_profile; // original load profile that created this test result
	private LoadtestAnalysisSettings _analysis_settings;
	private UserLevelSelector _user_level_selector;
	private ArrayList<IHumanReadableTestPlanStep> _test_plan_steps = new ArrayList<IHumanReadableTestPlanStep>();
	private ResourceMetadata _metadata = new ResourceMetadata();
	private boolean _uploaded_to_portal = false; // Whether this test result has been uploaded to the portal
	private String _s3_url = null; // S3 URL for this test result when uploaded to portal
	private List<ErrorExclusionRule> _error_exclusion_rules;
	private byte[] _ai_report; // AI-generated report for this load test result
	// Cached values, only stored once the test is complete
	private transient int _max_users = -1;
	/**
	 * Transient initializers do not run on deserialization, so these fields come back as 0, not
	 * -1. The checks use > 0 and <= 0 so both values mean "not cached".
	 */
	private transient int _max_users_to_analyze = -1;
	private transient Map<Integer, HttpTransaction> _transaction_map; // caches map of #'s to actual transactions
	private transient Map<Integer, HTTPTestCase> _metric_set_ids_to_testcases; //same but for test cases
	
	private static final long serialVersionUID = -1722419423752079647L;
	/**
	 * Per-thread, so writing and reading must happen on the thread that set it. The caller must
	 * reset it afterwards.
	 */
	private static final ThreadLocal<Collection<LoadtestResult>> PARTIAL_RESULT_STORAGE_ACCESS = new ThreadLocal<Collection<LoadtestResult>>();
	
}
