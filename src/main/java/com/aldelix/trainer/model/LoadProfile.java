/*
 * Holds a load test's ordered, synchronized list of LoadProfileEntry items together with test-wide
 * settings such as the duration configuration, the stepped test plan, the sample period, error
 * limits, failure goal, proxy, metric and engine-assignment settings. Entries are added, then
 * prepareForTest pushes the default browser spec into each one, and configureProxies can rewrite
 * HTTP testcases for a proxy strategy. commandRemove takes out every use of a testcase and hands
 * back TestCaseConfiguration records whose restore puts the removed pieces back. Total duration
 * and peak users come from the test plan's hint or a simulation run against this profile. On
 * deserialization, a profile stored only as a legacy Hashtable is rebuilt into entries.
 */
package com.aldelix.trainer.model;

import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.command.ProxifyTestcaseCommand;
import com.aldelix.trainer.model.engines.EngineAssignmentConfiguration;
import com.aldelix.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.aldelix.trainer.model.engines.EngineAssignmentSimulator;
import com.aldelix.trainer.model.engines.EngineCountAdvisor;
import com.aldelix.trainer.model.engines.HttpEngineCountAdvisor;
import com.aldelix.trainer.model.engines.RealBrowserEngineAdvisor;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.RecordedTTG;
import com.aldelix.trainer.model.testplan.ILiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory;
import com.aldelix.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.aldelix.trainer.model.testplan.TestPlanSimulationRunner;
import com.aldelix.trainer.model.testplan.TestPlanSimulator;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.net.http.proxy.BasicInheritableProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.InheritableProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.util.Duration;
import com.dalvinia.util.PropertyMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class LoadProfile extends TestCase implements Serializable, Cloneable
{
	private static final long serialVersionUID = -1559982846500746328L;

	/**
	 * Undo record for a testcase's row in the legacy property table; only created after
	 * commandRemove has confirmed _hash is non-null and contains the testcase.
	 */
	private class LegacyTestCaseConfiguration extends TestCaseConfiguration
	{
		LegacyTestCaseConfiguration(HTTPTestCase testcase)
		{
			_testcase = testcase;
			// Taking the row out of _hash is the removal itself; Hashtable holds no null values,
			// so _properties is non-null here.
			_properties = LoadProfile.this._hash.remove(testcase);
		}
		@Override
		public void restore()
		{
			LoadProfile.this._hash.put(_testcase, _properties);
		}
		@Override
		public HTTPTestCase getTestCase()
		{
			return _testcase;
		}
		@Override
		public boolean holdsReferenceTo(Object o)
		{
			if (super.holdsReferenceTo(o) || _properties.equals(o))
			{
				return true;
			}
			return false;
		}
		private final Hashtable<String, Object> _properties;
		private final HTTPTestCase _testcase;
	}

	public LoadProfile(String name, LoadProfileEntry entry,
		boolean prepare_now)
	{
		this(name);
		add(entry);

		if (prepare_now)
			prepareForTest();
	}

	public LoadProfile(String name)
	{
		setName(name);

		// Small initial capacity; the list grows as entries are added.
		initEntryList(4);

		// The legacy table exists only when legacy attributes are preserved; otherwise it stays
		// null, and clone and commandRemove skip it.
		if(SystemProperties.getInstance().willPreserveLegacyFileAttributes())
			_hash = new Hashtable<HTTPTestCase, Hashtable<String, Object>>(0);

		_testConfig = new FixedDurationConfiguration();

		_testplan_factory = LegacyTestPlan.createDefault();

		((LegacyTestPlan)_testplan_factory).setLoadtestMilliseconds(_testConfig.getEstimatedDuration(null).toMilliSeconds());
		initDefaultSamplePeriod();
		// A negative setting means no goal; the setting is a percent, so 5 becomes a rate of 0.05.
		float default_rate = SystemProperties.getInstance().getDefaultPageFailureRateGoal();
		if(default_rate>=0)
			_failure_goal = new FailureRateGoal(default_rate/100.0f);
	}

    public static LoadProfile prepareSingleEntryProfile(String name, LoadProfileEntry entry, ParameterSetProvider psp) {
        LoadProfile profile = new LoadProfile(name);
        profile.add(entry);
        profile.prepareForTest();
        ProxySelectionStrategy strategy;
        boolean reproxify;
        // Strategy and reproxify flag are read under the shared configuration's lock so they come
        // from the same state.
        synchronized (DefaultProxyStrategyConfiguration.getInstance()) {
            ProxyStrategyConfiguration config =
	            DefaultProxyStrategyConfiguration.getInstance();
            strategy = config.getStrategy();
            reproxify = config.willProxifyTestcase();
        }
        // Only HTTP testcases get proxies configured for them.
        if (entry.getITestcase() instanceof HTTPTestCase)
            profile.configureProxies(strategy, reproxify, psp);
        return profile;
    }

	/**
	 * Every entry gets the strategy's proxy calculator; when reproxify is set, HTTP testcases are
	 * also rewritten by ProxifyTestcaseCommand using the parameter sets, and other testcase kinds
	 * keep only the calculator.
	 */
	public void configureProxies(ProxySelectionStrategy strategy, boolean reproxify, ParameterSetProvider psp) {
		iProxyAddressFactory proxy = strategy.getProxyCalculator();
        for (LoadProfileEntry entry : this._entries) {
            entry.setProxyCalculator(proxy);
            if (reproxify) {
                ITestcase testcase = entry.getITestcase();
                if (!(testcase instanceof HTTPTestCase))
                    continue;
                new ProxifyTestcaseCommand((HTTPTestCase)testcase, proxy, psp).execute();
            }
        }
	}

	/**
	 * Replaces the list with a fresh synchronized wrapper; code that iterates it must hold the
	 * list's lock, as commandRemove does.
	 */
	private void initEntryList(int size) {
		_entries = Collections.synchronizedList(new ArrayList<LoadProfileEntry>(size));
;	}

	@Override
	public Object deepClone() throws CloneNotSupportedException
	{
		return clone();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly, so the steps below replace the mutable parts that
		// must not be shared between the two profiles.
		LoadProfile lp = (LoadProfile) super.clone();
		// A new list keeps the copy's entries apart from this profile's; each entry is cloned into
		// it.
		lp.initEntryList(_entries.size());
		Iterator<LoadProfileEntry> i = _entries.iterator();
		while(i.hasNext())
		{
			lp._entries.add((LoadProfileEntry) i.next().clone());
		}
		if(_testConfig!=null)
			lp.setTestDurationConfiguration((TestDurationConfiguration) _testConfig.clone());

		// Only a VUProfileStep is cloned; other VUProfile kinds stay shared by reference from the
		// shallow copy.
		if (_vu_profile!=null && _vu_profile instanceof VUProfileStep)
		{
			VUProfileStep vuProfile = (VUProfileStep) _vu_profile;
			lp.setVUProfile((VUProfile)vuProfile.clone());
		}
		// This must follow setVUProfile, which nulls the test plan; reversed, the cloned plan
		// would be wiped. setTestPlan clones once more.
		if(_testplan_factory!=null)
			lp.setTestPlan((ISteppedTestPlanFactory)_testplan_factory.clone());

		if(_hash!=null)
		{
			// Testcase keys are shared, while each row's property table is cloned.
			lp._hash = new Hashtable<HTTPTestCase, Hashtable<String,Object>>(_hash.size());
			for(Map.Entry<HTTPTestCase, Hashtable<String, Object>> me : _hash.entrySet())
			{
				lp._hash.put( me.getKey(), (Hashtable<String, Object>)me.getValue().clone());
			}
		}
		// Selector and failure goal are shared by reference, as are report, analysis, proxy,
		// browser-spec and engine-assignment settings from the shallow copy.
		lp._user_level_selector = _user_level_selector;
		lp._failure_goal = _failure_goal;
		if(_metric_collection!=null)
			lp._metric_collection = (MetricCollectionConfiguration) _metric_collection.clone();
		return lp;
	}

	public List<LoadProfileEntry> getEntries()
	{
		// Read-only view over the live list, so later changes show through it.
		return Collections.unmodifiableList(_entries);
	}

	public LoadProfileEntry getEntry(int i)
	{
		return _entries.get(i);
	}

	public int getNumberEntries()
	{
		return _entries.size();
	}

	public int getNumberStats() {
	    // For example, two entries whose testcases report 3 and 5 stats give 1 + 3 + 5 = 9.
	    int num_stats = 1; // the single global stat 
	    for (LoadProfileEntry entry : this._entries)
	        num_stats += entry.getITestcase().getNumberStats();
	    return num_stats;
	}

	public void prepareForTest()
	{
		for(LoadProfileEntry entry : _entries)
		{
			// The default browser spec, possibly null, is set before each entry prepares itself.
			entry.setBrowserSpecification(getDefaultBrowserSpec());
			entry.prepareForTest();
		}
	}

	public int getTotalWeight()
	{
		// Weights are summed as they are, without normalizing; entries weighted 30 and 70 give
		// 100.
		int weight = 0;

		for(LoadProfileEntry entry : _entries)
		{
			weight += entry.getWeight();
		}
		return weight;
	}

	/**
	 * @return the number of configured testcase entries
	 */
	public int size()
	{
		return _entries.size();
	}

	public void add(LoadProfileEntry entry)
	{
		_entries.add(entry);
	}

	public boolean remove(LoadProfileEntry entry)
	{
		return _entries.remove(entry);
	}

	public LoadProfileEntry remove(int i)
	{
		return _entries.remove(i);
	}

	/**
	 * Removes every entry whose testcase equals the given one and, if present, its legacy table
	 * row, adding one undo record per removal to usages; observers are told only when something
	 * was removed.
	 */
	public void commandRemove(HTTPTestCase testcase, List<TestCaseConfiguration> usages)
	{
		boolean removed=false;

		// The list's lock keeps other threads from changing it while the iterator removes items.
		synchronized (_entries)
		{
			ListIterator<LoadProfileEntry> entries = _entries.listIterator();
			while (entries.hasNext())
			{
				if (testcase.equals(entries.next().getITestcase()))
				{
					// The record's constructor removes the current element through this iterator,
					// so the loop's next() stays valid.
					usages.add(new ListTestCaseConfiguration(entries));
					removed=true;
				}
			}
		}

		if(_hash!=null && _hash.containsKey(testcase))
		{
			usages.add(new LegacyTestCaseConfiguration(testcase));
			removed = true;
		}

		if(removed)
		{
			setChanged();
			notifyObservers(LoadProfile.this);
		}
	}

	/**
	 * Undo record for one removal made by commandRemove; restore puts the removed piece back into
	 * this profile.
	 */
	public abstract class TestCaseConfiguration
	{
		public abstract ITestcase getTestCase();

		public abstract void restore();

		public boolean holdsReferenceTo(Object o)
		{
			// A record refers to an object if it is that object, the owning profile, or its
			// testcase.
			if (this.equals(o) || LoadProfile.this.equals(o) || this.getTestCase().equals(o))
			{
				return true;
			}
			return false;
		}
	}

	private class ListTestCaseConfiguration extends TestCaseConfiguration
	{
		/**
		 * After next() returned the match, previousIndex is its index, previous() returns the same
		 * element, and remove deletes it; for [A,B,C] with B matched, the index is 1 and the list
		 * becomes [A,C].
		 */
		ListTestCaseConfiguration(ListIterator<LoadProfileEntry> entries)
		{
			_index = entries.previousIndex();
			_entry = entries.previous();
			entries.remove();
		}
		@Override
		public ITestcase getTestCase()
		{
			return _entry.getITestcase();
		}
		@Override
		public void restore()
		{
			// Records from one commandRemove call must be restored in reverse order: removing both
			// X from [A,X,B,X] saves indexes 1 and 2, and restoring 2 then 1 rebuilds [A,X,B,X],
			// while 1 then 2 gives [A,X,X,B].
			_entries.add(_index, _entry);
		}
		@Override
		public boolean holdsReferenceTo(Object o)
		{
			if (super.holdsReferenceTo(o) || _entry.equals(o))
			{
				return true;
			}
			return false;
		}
		private final int _index;
		private final LoadProfileEntry _entry;

	}

	/**
	 * Removes all testcases from the loadprofile
	 */
	public synchronized void removeAll()
	{
		// Observers are notified even when the list was already empty.
		_entries.clear();
		setChanged();
		notifyObservers(this);
	}

	/**
	 * Returns the estimated duration (milliseconds) for each testcase in the loadprofile (under
	 * the configuration desired) and returns the largest value.  This value represents
	 * the completion time for the longest testcase in the collection.
	 */
	public long getDurationOfLongestTestcase()
	{
		// An empty profile gives 0; each testcase is estimated at its entry's download speed with
		// its think-time generator.
		long max_duration = 0;
		ListIterator<LoadProfileEntry> iter = this.getEntries().listIterator();
		while(iter.hasNext())
		{
			LoadProfileEntry lpe = iter.next();
			ITestcase tc = lpe.getITestcase();
			long duration = tc.estimateDuration(lpe.getSpeed().getDownloadSpeedBitsPerSec(), 100, lpe.getThinkTimeGenerator());
			if(duration>max_duration)
				max_duration = duration;
		}
		return max_duration;
	}

	public long getTotalDuration()
	{
		// The plan's hint is used whenever a plan is set; the estimate below applies after
		// setVUProfile has cleared it or when no plan was stored.
		if (_testplan_factory!=null)
			return _testplan_factory.getTotalDurationHint().toMilliSeconds();
		else
			return estimateTotalDuration();
	}
	/**
	 * Fixed-duration tests use the configuration's estimate for this profile; run-to-completion
	 * tests simulate the plan, using 9999 hours when there is no plan or the simulation returns
	 * null; any other configuration gives one hour.
	 */
	public long estimateTotalDuration()
	{
		if(_testConfig instanceof FixedDurationConfiguration)
		{
			FixedDurationConfiguration config = (FixedDurationConfiguration) _testConfig;
			return config.getEstimatedDuration(this).toMilliSeconds();
		}
		else if(_testConfig instanceof RunToCompletionConfiguration)
		{
			if(_testplan_factory==null)
				return Duration.HOURS_9999.toMilliSeconds();
			else
			{
				TestPlanSimulator simulator = TestPlanSimulationRunner.simulate(this,null);
				if (simulator == null)
					return Duration.HOURS_9999.toMilliSeconds();
				return simulator.getElapsedTime();
			}
		}
		else
			return Duration.scaleToDuration(1, Duration.Unit.HOURS).toMilliSeconds();
	}

	/**
	 * Upgrades LoadProfile from the legacy properties table
	 */
	private void upgradePropertiesTable() {
		Iterator<Map.Entry<HTTPTestCase, Hashtable<String,Object>>> entrys =
			_hash.entrySet().iterator();
		LoadProfileEntry.StartMode[] start_modes = LoadProfileEntry.StartMode.values();
		initEntryList(_hash.size());
		while (entrys.hasNext()) {
			try {
				Map.Entry<HTTPTestCase,Hashtable<String,Object>> entry = entrys.next();
				HTTPTestCase testcase = entry.getKey();
				LoadProfileEntry profile_entry = new LoadProfileEntry(testcase);
				// The entry is added before its values are read, so a row that fails below leaves
				// a partly configured entry in the list.
				_entries.add(profile_entry);

				Map<String,Object> values = entry.getValue();
				Object o;
				o = values.get(PACING);
				// Any pacing other than CONSECUTIVE gets a RecordedTTG; a string matching no
				// Pacing constant throws IllegalArgumentException, which the catch below logs.
				LoadProfileEntry.Pacing p = LoadProfileEntry.Pacing.CONSECUTIVE;
				if(o instanceof String)
					p =
						LoadProfileEntry.Pacing.valueOf(((String)o).toUpperCase());
				if(p==LoadProfileEntry.Pacing.CONSECUTIVE)
					profile_entry.setThinkTimeGenerator(new NoTTG());
				else
					profile_entry.setThinkTimeGenerator(new RecordedTTG());
				o = values.get(BROWSER);
				// "Default" leaves the entry's browser unset; any other value, including a missing
				// one, is passed on.
				if(!"Default".equals(o))
					profile_entry.setBrowser((String) o);
				profile_entry.setRedirectHost((String)values.get(HOST));
				o = values.get(ITERATION_DELAY);
				if(o instanceof Number)
					profile_entry.setDelayMs(((Number)o).intValue());
				o = values.get(MODEM_SPEED);
				if(o instanceof Number)
					profile_entry.setSpeedBitsPerSecond(((Number)o).intValue());
				o = values.get(PERCENTAGE);
				if(o instanceof Number)
					profile_entry.setWeight(((Number)o).intValue());
				o = values.get(RANDOM_START);
				if(o instanceof Number)
					profile_entry.setStartMode(start_modes[((Number)o).intValue()]);
			} catch (RuntimeException re) {
				// A failure in one row is logged and the remaining rows are still upgraded.
				Debug.log.out("Could not upgrade LoadProfile",re);
			}
		}
	}

	/**
	 * Keys of the legacy property table, read only by upgradePropertiesTable.
	 */
	@Deprecated
	private static final String PACING = "Pacing";
	@Deprecated
	private static final String BROWSER = "Browser";
	@Deprecated
	private static final String HOST = "Host";
	@Deprecated
	private static final String ITERATION_DELAY = "Iteration Delay";
	@Deprecated
	private static final String MODEM_SPEED = "Modem Speed";
	@Deprecated
	private static final String PERCENTAGE = "Percentage";
	@Deprecated
	private static final String RANDOM_START = "RandomStart";

	/**
	 * Field initializers do not run during deserialization, so this method restores what older
	 * streams may lack: the entry list and the sample period.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		try {
			stream.defaultReadObject();
        }
        catch (ClassCastException e) {
            // a stored proxy configuration of an incompatible type is discarded
            if (e.getMessage() != null
                && e.getMessage().contains("NoProxyCalculator")
                && e.getMessage().contains("InheritableProxyStrategyConfiguration")) {
                // With the stored value dropped, getProxyConfiguration later creates a basic
                // configuration in its place.
                _proxy_config = null;
            } else {
                throw e;
            }
        }
		// Old streams stored only the legacy table, so the entry list is rebuilt from it.
		if (_entries==null) {
			upgradePropertiesTable();
		}

		// Once upgraded, the legacy table is dropped unless legacy attributes are preserved.
		if(!SystemProperties.getInstance().willPreserveLegacyFileAttributes())
			_hash = null;
		if (_sampleperiod==null)
			initDefaultSamplePeriod();
	}

	/**
	 * Returns the test duration config for the loadprofile
	 * Default is {@link com.aldelix.trainer.model.FixedDurationConfiguration}
	 */
	public TestDurationConfiguration getTestDurationConfiguration()
	{
		return _testConfig;
	}
	/**
	 * Sets the test duration config for the loadprofile
	 */
	public void setTestDurationConfiguration(TestDurationConfiguration config)
	{
		_testConfig = config;
	}

	public static String getDefaultName()
	{
		return DEFAULT_NAME;
	}

	/**
	 * Localized text, looked up once when the class loads.
	 */
	private static final String DEFAULT_NAME = TextFactory.getText("LoadProfile.default_name"); //$NON-NLS-1$

	private TestDurationConfiguration _testConfig;
	private VUProfile _vu_profile;
	private ISteppedTestPlanFactory _testplan_factory;
	private List<LoadProfileEntry> _entries; // synchronized
	private HashMap<String,PropertyMap> _report_settings;
	private Duration _sampleperiod;
	/**
	 * These limits are read from system properties when a profile is constructed; a deserialized
	 * profile keeps its stored values instead.
	 */
	private int _max_recorded_errors = SystemProperties.getInstance().getErrorRecordingLimit();
	private int _max_recorded_error_pages = SystemProperties.getInstance().getErrorPageLimit();
	private int _max_recorded_warnings = SystemProperties.getInstance().getWarningRecordingLimit();
	private BaselineAnalysisSettings _analysis_settings;
	private FailureRateGoal _failure_goal = null;
	private UserLevelSelector _user_level_selector = null;
	private com.dalvinia.net.http.proxy.InheritableProxyStrategyConfiguration _proxy_config;
	private MetricCollectionConfiguration _metric_collection = null;
	private BrowserSpecification _default_browser_spec;
	private EngineAssignmentConfiguration _engine_assignment_configuration;
	@Deprecated
	private Hashtable<HTTPTestCase, Hashtable<String, Object>> _hash = null;

	public void setTestPlan(ISteppedTestPlanFactory factory)
	{
		// A clone is stored so later changes by the caller do not reach this profile; a null
		// factory throws.
		_testplan_factory = (ISteppedTestPlanFactory) factory.clone();
	}
	/**
	 * With a plan present it is returned directly; otherwise a LegacyTestPlan is built from the VU
	 * profile, which must be a non-null VUProfileStep, stored, and a clone returned.
	 */
	public ISteppedTestPlanFactory getTestPlan()
	{
		if (_testplan_factory!=null)
			return _testplan_factory;
		LegacyTestPlan plan = new LegacyTestPlan();
		VUProfileStep vu_profile = (VUProfileStep)this.getVUProfile();
		plan.setInitialVUs(vu_profile.getStartUsers());
		plan.setLoadtestMilliseconds(this.getTotalDuration());
		plan.setRampMilliseconds( vu_profile.getIncreaseDuration().toMilliSeconds() );
		// Hold time is the increase period minus the ramp; a 60000 ms period with a 20000 ms ramp
		// holds 40000 ms.
		plan.setHoldMilliseconds( vu_profile.getIncreasePeriod().toMilliSeconds() - plan.getRampMilliseconds() );
		if (vu_profile.getIncreaseActive())
			plan.setRampVUs(vu_profile.getIncreaseUsers());
		else
			plan.setRampVUs(0);
		if (vu_profile.getLimitActive())
			plan.setMaximumVUs(vu_profile.getLimitUsers());
		else
			plan.setMaximumVUs(0);
		// The plan is stored before the estimate below so that estimateTotalDuration has a plan to
		// simulate instead of returning 9999 hours.
		_testplan_factory = plan;
		if ( _testConfig instanceof RunToCompletionConfiguration )
			plan.setLoadtestMilliseconds(10 * this.estimateTotalDuration()); // run long enough to complete
		return (ISteppedTestPlanFactory) _testplan_factory.clone();
	}

	public ILiveTestPlan createTestPlan() {
		return new SteppedLiveTestPlanHarness(getTestPlan());
	}

	public PropertyMap getReportSettings(String name) {
		// The map is created lazily; an unknown name returns null.
		if (_report_settings==null)
			_report_settings = new HashMap<String,PropertyMap>();
		return _report_settings.get(name);
	}
	public void setReportSettings(String name, PropertyMap settings) {
		if (_report_settings==null)
			_report_settings = new HashMap<String,PropertyMap>();
		_report_settings.put(name, settings);
	}

	@Deprecated
	public VUProfile getVUProfile()
	{
		return _vu_profile;
	}
	/**
	 * Used to set the VUProfile for a LoadProfile; clears the current test plan
	 * @param profile the VUProfile to use
	 */
	@Deprecated
	public void setVUProfile(VUProfile profile)
	{
		_testplan_factory = null;
		_vu_profile = profile;
	}

    private void initDefaultSamplePeriod()
    {
        _sampleperiod = SystemProperties.getInstance().getDefaultSamplePeriodDuration();
    }
	public int getSamplePeriod()
	{
		return (int) _sampleperiod.toMilliSeconds();
	}
	public void setSamplePeriod(int sample_period)
	{
		// Zero or negative values are ignored; others become a new Duration in the current
		// period's unit.
		if (sample_period<=0)
			return;
		_sampleperiod = new Duration(sample_period, _sampleperiod.units);
	}
	public Duration getSamplePeriodDuration()
	{
		return _sampleperiod;
	}
	public void setSamplePeriod(Duration period)
	{
		if (period==null)
			throw new NullPointerException("period");
		_sampleperiod = period;
	}


	public int getMaxRecordedErrors() {
		return _max_recorded_errors;
	}


	public void setMax_recorded_errors(int max_recorded_errors) {
		this._max_recorded_errors = max_recorded_errors;
	}

    public int getMaxRecordedErrorPages() {
        return _max_recorded_error_pages;
    }


    public void setMax_recorded_error_pages(int max_recorded_error_pages) {
        this._max_recorded_error_pages = max_recorded_error_pages;
    }

	public int getMaxRecordedWarnings() {
		return _max_recorded_warnings;
	}


	public void setMaxRecordedWarnings(int max_recorded_warnings) {
		this._max_recorded_warnings = max_recorded_warnings;
	}


	public BaselineAnalysisSettings getAnalysisSettings()
	{
		// The default is returned without being stored in this profile.
		if(_analysis_settings==null)
			return BaselineAnalysisSettings.getDefaultSettings();
		return _analysis_settings;
	}

	public void setAnalysisSettings(BaselineAnalysisSettings analysis_settings)
	{
		this._analysis_settings = analysis_settings;
	}

	public FailureRateGoal getFailureRateGoal()
	{
		return _failure_goal;
	}
	public void setFailureRateGoal(FailureRateGoal goal)
	{
		_failure_goal = goal;
	}
	/**
	 * A VU profile with an active limit gives that limit; otherwise the simulated peak is used, or
	 * 0 when the simulation returns null.
	 */
	public long getEstimatedMaxUsers() {
		VUProfileStep vu_profile = (VUProfileStep) getVUProfile();
		if ( vu_profile != null && vu_profile.getLimitActive() ) {
			Debug.log.out("[FREE TIER DEBUG] getEstimatedMaxUsers using configured limit: " + vu_profile.getLimitUsers());
			return vu_profile.getLimitUsers();
		} else {
			TestPlanSimulator simulator = TestPlanSimulationRunner.simulate(this, null);
			if ( simulator == null )
				return 0;
			long simulated = simulator.getMaxUsers();
			Debug.log.out("[FREE TIER DEBUG] getEstimatedMaxUsers using simulation: " + simulated);
			return simulated;
		}
	}
	public void setUserLevelSelector(UserLevelSelector selector)
	{
		_user_level_selector = selector;
	}
	/**
	 * Synchronized so concurrent first calls create only one default configuration.
	 */
	public synchronized InheritableProxyStrategyConfiguration getProxyConfiguration() {
		if (_proxy_config==null)
			_proxy_config = new BasicInheritableProxyStrategyConfiguration();
		return _proxy_config;
	}
	/**
	 * @return the UserLevelSelector, or null
	 */
	public UserLevelSelector getUserLevelSelector()
	{
		return _user_level_selector;
	}

	public MetricCollectionConfiguration getMetricCollectionConfig()
	{
		// The default is not stored, so changes made to it are not kept.
		if(_metric_collection==null)
		{
			return MetricCollectionConfiguration.createDefaultCollectionConfiguration();
		}
		return _metric_collection ;
	}
	public void setMetricCollectionConfig(MetricCollectionConfiguration mcc)
	{
		_metric_collection = mcc;
	}
	@Deprecated
	public boolean includesProTestcases()
	{
		// Returns at the first testcase found to have pro content.
		for(LoadProfileEntry lpe : getEntries())
		{
			if(lpe.getITestcase().scanForProContent())
				return true;
		}
		return false;

	}
	public boolean includesBrowserTestcases()
	{
		for(LoadProfileEntry lpe : getEntries())
		{
			if(lpe.getITestcase() instanceof BrowserTestcase)
				return true;
		}
		return false;
	}
	public boolean includesHTTPTestcases()
	{
		for(LoadProfileEntry lpe : getEntries())
		{
			if(lpe.getITestcase() instanceof HTTPTestCase)
				return true;
		}
		return false;
	}

	public BrowserSpecification getDefaultBrowserSpec() {
		return _default_browser_spec;
	}
	public void setDefaultBrowserSpec(BrowserSpecification default_browser_spec) {
		this._default_browser_spec = default_browser_spec;
	}

	public boolean includesDynatrace()
	{
		for(LoadProfileEntry lpe : getEntries())
		{
			if(lpe.getITestcase().hasDataSourceAuthor(AutomatedDataSourceAuthor.DynaTrace))
				return true;
		}
		return false;
	}

	/**
	 * Created lazily with other engines left enabled, then kept for later calls.
	 */
	public EngineAssignmentConfiguration getEngineAssignmentConfiguration() {
		if (_engine_assignment_configuration==null) {
			EngineAssignmentConfigurationBuilder builder =
				new EngineAssignmentConfigurationBuilder();
			builder.setDisableOtherEngines(false);
			_engine_assignment_configuration = builder.build();
		}
		return _engine_assignment_configuration;
	}
	public void setEngineAssignmentConfiguration(EngineAssignmentConfiguration config) {
		_engine_assignment_configuration = config;
	}

	public int getEngineRecommendation(TestPlanSimulator simulation)
	{
		EngineCountAdvisor advisor;
		// Any browser testcase selects the real-browser advisor; otherwise the HTTP advisor, given
		// this profile, sizes engines from the simulation's peak users.
		if ( this.includesBrowserTestcases() )
			advisor = new RealBrowserEngineAdvisor();
		else
			advisor = new HttpEngineCountAdvisor(this);
		return advisor.estimateEnginesRequired(simulation.getMaxUsers());
	}

	public EngineAssignmentSimulator getSimulatedEngineAssignmentResult()
	{
		EngineAssignmentSimulator simulator = new EngineAssignmentSimulator(this);
		// Uses the stored or lazily created assignment configuration.
		simulator.configure(getEngineAssignmentConfiguration());
		return simulator;
	}

}
