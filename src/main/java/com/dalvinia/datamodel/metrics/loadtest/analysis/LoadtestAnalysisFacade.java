/*
 * Wraps one LoadtestResult and serves report-ready views of its test summary metric set: formatted
 * totals and peaks, plus analyses of servers, hosts, profile entries, errors, user capacity and
 * performance goals. Most getters build their analysis on the first call, store it in a field and
 * return that same object afterwards, so every caller shares one instance per facade. Label and
 * value getters are paired and pick the same metric from whatever the summary definition contains.
 * The user-level and goal metric sets are derived on demand and depend on the analyst's user
 * levels and selected analyzers held by the result.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.report.failures.ErrorFilter;
import com.dalvinia.report.failures.ErrorModel;
import com.dalvinia.report.failures.ErrorModeler;
import com.dalvinia.report.failures.ErrorSummarizer;
import com.dalvinia.report.loadtest.LoadTestConfigurationModel;
import com.dalvinia.report.loadtest.ProfileEntryTable;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reporting model for a set of loadtest results.
 * <p>
 * This is a metricset with derived metrics/analysis.
 */
public class LoadtestAnalysisFacade extends MetricSetAnalysisFacade {

    /**
     * Hands the superclass the test summary definition together with the metric set looked up in
     * the result's map under that definition's set id, then keeps the result and the analysis
     * mode.
     */
    public LoadtestAnalysisFacade(LoadtestResult result, ApplicationMode.Mode intended_mode) {
        super(result.getDefinition().getTestSummaryDefinition(), result.getMetricSetMap().getSet(
                result.getDefinition().getTestSummaryDefinition().getSetId()));
        _result = result;
        // The mode is read only by areLiteRestrictionsEnabled, which decides whether
        // getDefaultMetrics trims its list.
        this.setTestAnalysisMode(intended_mode);        
    }

    public LoadtestAnalysisFacade(LoadtestResult result) {
        // Uses the best licensed mode reported by the ApplicationMode singleton, so report content
        // can vary with the installed license.
        this(result, ApplicationMode.getInstance().getBestLicensedMode());
    }
    
    public String getName() {
        return _result.getName();
    }

    public String getStartTime() {
        return DateUtil.toTimeDateString(_result.getStartTime());
    }

    public String getDuration() {
        return DateUtil.toDurationString(_result.getDuration(), 1);
    }

    public String getTotalHits() {
        // Reports are worded as "n/a" whenever the summary set has no HITS column, instead of
        // showing zero.
        if (_set_def.hasMetric(PredefinedMetricDefinition.HITS))
            return renderMetric(Integer.MAX_VALUE, PredefinedMetricDefinition.HITS);
        return TextFactory.getText("n/a");
    }

    public String getTotalFailuresLabel() {
        // Kept in step with getTotalFailures: the errors name is used only when the failed-pages
        // metric is absent and the errors metric is present; otherwise the failed-pages name is
        // returned, even when neither metric exists and the value shows "n/a".
        if (!_set_def.hasMetric(PredefinedMetricDefinition.TOTAL_PAGES_FAILED)
                && _set_def.hasMetric(PredefinedMetricDefinition.TOTAL_ERRORS))
            return PredefinedMetricDefinition.TOTAL_ERRORS.getName();
        return PredefinedMetricDefinition.TOTAL_PAGES_FAILED.getName();
    }

    public String getTotalFailures() {
        if (_set_def.hasMetric(PredefinedMetricDefinition.TOTAL_PAGES_FAILED)) {
            return renderMetric(Integer.MAX_VALUE, PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
        } else if (_set_def.hasMetric(PredefinedMetricDefinition.TOTAL_ERRORS)) {
            return renderMetric(Integer.MAX_VALUE, PredefinedMetricDefinition.TOTAL_ERRORS);
        }
        return TextFactory.getText("n/a");
    }

    public String getTotalRepeatsLabel() {
        // Mirrors getTotalRepeats so the caption matches whichever metric is rendered.
        if (_set_def.hasMetric(PredefinedMetricDefinition.PAGES_COMPLETED))
            return PredefinedMetricDefinition.PAGES_COMPLETED.getName();
        return PredefinedMetricDefinition.REPEATS.getName();
    }

    public String getTotalRepeats() {
        if (_set_def.hasMetric(PredefinedMetricDefinition.PAGES_COMPLETED)) {
            // When PAGES_COMPLETED is missing, REPEATS is summed over the child metric sets found
            // through the result's metric set map instead.
            return renderMetricSummation(PredefinedMetricDefinition.PAGES_COMPLETED);
        } else {
            return renderChildSummationMetric(PredefinedMetricDefinition.REPEATS,
                    _result.getMetricSetMap());
        }
    }
    
    public Number getTotalRepeatsValue() {
        if (_set_def.hasMetric(PredefinedMetricDefinition.PAGES_COMPLETED)) {
            // Only the PAGES_COMPLETED sum is computed here; without that metric the value is 0,
            // with no REPEATS fallback as in getTotalRepeats.
            return computeMetricSummation(PredefinedMetricDefinition.PAGES_COMPLETED);
        } else {
            return 0;
        }
    }
    
    public String getMaxUsers() {
        return renderMetricMaximum(PredefinedMetricDefinition.TOTAL_USERS);
    }

    
    public int getMaxUsersValue()
    {
    	// intValue drops any fraction of the maximum.
    	return computeMetricMaximum(PredefinedMetricDefinition.TOTAL_USERS).intValue();//uses the fact that overall test level metric set is the actual definition
    }
    
    public String getPeakHitsSec() {
        if (_set_def.hasMetric(PredefinedMetricDefinition.HITS_SEC))
            return renderMetricMaximum(PredefinedMetricDefinition.HITS_SEC);
        return TextFactory.getText("n/a");
    }

    public String getPeakTransferSpeed() {
        // An index of zero or more means the summary definition has the outbound bandwidth column;
        // otherwise the browser-engine receive rate is rendered without checking that it exists.
        if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT) >= 0) {
            return renderMetricMaximum(PredefinedMetricDefinition.BANDWIDTH_OUT);
        } else {
            return renderMetricMaximum(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC);
        }
    }

    public String getPeakCasesMin() {
        if (_set_def.hasMetric(PredefinedMetricDefinition.CASES_PER_MIN)) {
            return renderMetricMaximum(PredefinedMetricDefinition.CASES_PER_MIN);
        }
        return TextFactory.getText("n/a");
    }

    public List<ServerAnalysisFacade> getServers() {
        // Built once: one ServerAnalysisFacade per server metric definition, in definition order,
        // each paired with the metric set stored under that server's set id.
        if (_servers == null) {
            ArrayList<ServerAnalysisFacade> servers = new ArrayList<ServerAnalysisFacade>();
            for (ServerMetricDefinition server : _result.getDefinition().getServerDefinition()
                    .getServerMetricDefinitions()) {
                servers.add(new ServerAnalysisFacade(this, server, _result.getMetricSetMap().getSet(
                        server.getSetId())));
            }
            _servers = servers;
        }
        return _servers;
    }

    public List<ServerMetricAnalysisFacade> getServerMetrics() {
    	if (_server_metrics == null)
    	{
    		List<ServerMetricAnalysisFacade> metric_analyses = new ArrayList<ServerMetricAnalysisFacade>();
    		AllServersMetricDefinition server_defs = getResult().getDefinition().getServerDefinition();
    		// The discovered set is changed in place by the following remove, so it must not be a
    		// set other code still relies on.
    		Set<MetricDefinition> server_metrics = server_defs.discoverAvailableDefinitions();    		
    		//remove 'elapsed time' from the server metrics
    		server_metrics.remove(PredefinedMetricDefinition.ELAPSED_TIME);
    		for (MetricDefinition metric_def : server_metrics)
    		{
    			if (!metric_def.equals(PredefinedMetricDefinition.ELAPSED_TIME))  //because it may still exist as a different object
				{
    				metric_analyses.add(new ServerMetricAnalysisFacade(this,metric_def));
				}
    		}
    		// Cached after the first call; later changes to server definitions are not picked up
    		// by this facade.
    		_server_metrics = metric_analyses;
    	}
    	return _server_metrics;        
    }

    public List<HostAnalysisFacade> getHosts() {
        if (_hosts == null) {
            _hosts = HostAnalysisFacade.analyzeHosts(this);
        }
        return _hosts;
    }

    public ArrayList<ProfileEntryAnalysisFacade> getProfileEntries() {
        // Entries follow the order of the summary's profile entry definitions; each facade gets
        // its zero-based position, its own metric set, the whole map and this facade as parent.
        if (_entries == null) {
            ArrayList<ProfileEntryAnalysisFacade> entries = new ArrayList<ProfileEntryAnalysisFacade>();
            int index = 0;
            MetricSetMap sets = _result.getMetricSetMap();
            for (ProfileEntryMetricSetDefinition entry : _result.getDefinition()
                    .getTestSummaryDefinition().getProfileEntryDefinitions()) {
                entries.add(new ProfileEntryAnalysisFacade(entry, sets.getSet(
                        entry.getSetId()), index++, sets, this));
            }
            _entries = entries;
        }
        return _entries;
    }

    protected MetricSetMap getMetricSets() {
        return _result.getMetricSetMap();
    }

    public LoadTestConfigurationModel getConfig() {
        // A new configuration model is made on every call, unlike the profile entry table below,
        // which is built once.
        return new LoadTestConfigurationModel(_result.getLoadProfile());
    }

    public TabularDataProvider getProfileEntryProvider() {
        if (_profile_entry_table == null) {
            _profile_entry_table = new ProfileEntryTable(_result.getLoadProfile());
        }
        return _profile_entry_table;
    }

    public int getNumberPages() {
        // Adds the composite size of every HTTP test case, so non-HTTP profile entries contribute
        // nothing; an empty profile gives 0.
        int pages = 0;
        for (TestcaseReportModel testcase : getTestcase()) {
            pages += testcase.getTestcase().getCompositeSize();
        }
        return pages;
    }

    public TestcaseReportModel[] getTestcase() {
        // Rebuilt on every call; entries whose test case is not an HTTPTestCase are skipped, and
        // an empty array is returned when none match.
        List<TestcaseReportModel> models = new ArrayList<TestcaseReportModel>();
        for (LoadProfileEntry entry : _result.getLoadProfile().getEntries()) {
            if (entry.getITestcase() instanceof HTTPTestCase) {
                models.add(new TestcaseReportModel((HTTPTestCase) entry.getITestcase()));
            }
        }
        return models.toArray(new TestcaseReportModel[models.size()]);
    }

    public PeakPageAnalysisFacade getPeakPageAnalysis(MetricDefinition metric_def) {
        // Cached per metric definition in a HashMap, so lookups depend on MetricDefinition
        // equality; this map holds only analyses created with the false flag.
        PeakPageAnalysisFacade analysis = _peak_analysis
                .get(metric_def);

        if (analysis == null) {
            analysis = new PeakPageAnalysisFacade(this, metric_def, false);
            _peak_analysis.put(metric_def, analysis);
        }
        return analysis;
    }

    public PeakPageAnalysisFacade getPeakPageAnalysisByUsers(MetricDefinition metric_def) {
        // Separate cache for analyses built with the true flag, so the two kinds for the same
        // metric never overwrite each other.
        PeakPageAnalysisFacade analysis = _peak_analysis_byusers
                .get(metric_def);

        if (analysis == null) {
            analysis = new PeakPageAnalysisFacade(this, metric_def, true);
            _peak_analysis_byusers.put(metric_def, analysis);
        }
        return analysis;
    }

    public List<ErrorModel> getErrors() {
        // Only the default error models are cached; analyzeErrors builds a fresh modeler and fresh
        // models on every call.
        if (_errors == null) {
            _errors = ErrorModeler.createDefaultTestErrors(_result).createModels();
        }
        return _errors;
    }

  	public List<ErrorModel> analyzeErrors(ErrorSummarizer summarizer, ErrorFilter filter) {
		ErrorModeler modeler = new ErrorModeler(_result, summarizer);
		
		// A null filter means the models are built with the summarizer alone and no filtering.
		if (filter != null) {
			modeler.addFilter(filter);			
		}
		
		return modeler.createModels();
	}
    
    public LoadtestErrorsAnalysisFacade getErrorAnalysis() {
        if (_errors_analysis == null)
            _errors_analysis = new LoadtestErrorsAnalysisFacade(this);
        return _errors_analysis;
    }

    public UserCapacity2AnalysisFacade getUserCapacity() {
        if (_usercap == null)
            _usercap = new UserCapacity2AnalysisFacade(this);
        return _usercap;
    }

    /** Finds the number of users on the controller at the given time */
    public int getUsersAtTime(long time) {
        // Elapsed time is read from the summary set by column index, and samples are expected in
        // ascending time order for the early exit below to find the nearest one.
        int time_index = getSetDefinition().findDefinitionIndex(
                PredefinedMetricDefinition.ELAPSED_TIME);
        ISample closest_sample = null;
        long closest_time = Long.MAX_VALUE;

        for (ISample sample : getMetricSet().getSampleList()) {
            long sample_time = ((Number) sample.getMetric(time_index)).longValue();
            // Keeps the sample nearest to the requested time. Example with samples at 0, 10 and
            // 20: for time 12, sample 10 is kept (distance 2) and sample 20 (distance 8) ends the
            // scan; for time 16, sample 20 (distance 4) replaces 10 (distance 6).
            if (Math.abs(sample_time - time) < Math.abs(closest_time - time)) {
                closest_time = sample_time;
                closest_sample = sample;
            }
            // The first sample later than the requested time is still compared before the loop
            // stops, so a later sample can win when it is closer.
            if (sample_time > time)
                break;
        }

        // An empty sample list leaves no candidate, and zero users is reported.
        if (closest_sample == null) {
            return 0;
        }
        int users_index = getSetDefinition().findDefinitionIndex(
                PredefinedMetricDefinition.TOTAL_USERS);
        return ((Number) closest_sample.getMetric(users_index)).intValue();
    }

    /** Creates or restores the user levels configured by the analyst for this result */
    public List<UserLevel> getAnalysisUserLevels() {
        // Computed once; a stored selector is kept only if it matches at least one user level in
        // this result, otherwise a default selector is built from the load profile.
        if (_user_levels == null) {
            UserLevelSelector selector = _result.getUserLevelSelector();

            // If levels have been configured previously.
            if (selector != null) {
                int levels_analyzed = UserLevelSelector.countUserLevelsAnalyzed(selector,
                        _result);
              
                // Could not match any levels, default levels should be used.
                if (levels_analyzed == 0)
                    selector = null;
            }
            if (selector == null) {
            	selector = UserLevelSelector.createDefault(_result.getLoadProfile(), _result);
            }
            _user_levels = selector.getLevels(_result);
        }
        return _user_levels;
    }

    /** Returns the summary-level analysis configured by the analyst for this result */
    public List<PerformanceAnalyzer> getSummaryAnalysisMethods() {
        // Not cached: the result's analysis settings are asked again on every call, so settings
        // changes show up immediately.
        return _result.getAnalysisSettings().getSelectedSummaryAnalysisMethods(_result);
    }

    /** Returns the page-level analysis configured by the analyst for this result */
    public List<PerformanceAnalyzer> getPageAnalysisMethods(PerformanceGoal duration_goal) {
        // The duration goal is passed through so the settings can build page analyzers that
        // measure against it.
        return _result.getAnalysisSettings().getSelectedPageAnalysisMethods(_result, duration_goal);
    }
    
    public List<PerformanceAnalyzer> getTransactionAnalysisMethods(PerformanceGoal duration_goal) {
        return _result.getAnalysisSettings().getSelectedTransactionAnalysisMethods(_result, duration_goal);
    }     
    public LoadtestResult getResult() {
        return _result;
    }
    
    public boolean hasPagesPerSecondMetric() {
    	MetricSetDefinition ms_def = _result.getDefinition().getTestSummaryDefinition();
    	// Tests the definition fetched from the result, which is the same test summary definition
    	// handed to the superclass.
    	if (ms_def.hasMetric(PredefinedMetricDefinition.PAGES_PER_SEC)) return true;
    	return false;
    }
      
    public boolean hasAveragePageDurationMetric() {
    	MetricSetDefinition ms_def = _result.getDefinition().getTestSummaryDefinition();
    	if (ms_def.hasMetric(PredefinedMetricDefinition.AVG_PAGE_DUR)) return true;
    	return false;
    }    
    
    /**
     * This requires at least one profile entry with at least one page step, because get(0) on an
     * empty list throws.
     */
    public boolean hasDetailedPageDurationMetrics() {
    	// assume that if there is one ProfileEntryMetricSetDefinition containing
    	// detailed Page Duration metrics then the overall test contains all ProfileEntry's
    	// that contain them
    	ProfileEntryMetricSetDefinition pemsd =
    		_result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);
    	// Only the first page step of the first profile entry is inspected; the answer for the
    	// whole test rests on that one definition.
    	PageStepMetricSetDefinition psmsd = pemsd.getPageStepMetricDefinitions().get(0);
    	if (psmsd.hasMetric(PredefinedMetricDefinition.PAGE_DURATION_DETAIL))
        	return true;
        return false;       	
    }     
    public TestcasesAnalysisFacade getTestcaseAnalysis() {
        if (_testcase_analysis == null) {
            _testcase_analysis = new TestcasesAnalysisFacade(this);
        }
        return _testcase_analysis;
    }


    /**
     * Provides performance metrics grouped by individual user levels.
     */
    public IMetricSet getUserLevelMetricSet() {
    	// Either getter fills both user-level fields, since initUserLevelMetrics sets the
    	// definition and the merged set together.
    	if (_userlevel_metric_set == null) {
    		initUserLevelMetrics();
    	}
    	return _userlevel_metric_set;
    }
   
    /** Returns the metric set definition provided by the user level metric set */
    public MetricSetDefinition getUserLevelMetricSetDefinition() {
    	if (_userlevel_definition == null) {
    		initUserLevelMetrics();
    	}
    	return _userlevel_definition;
    }    
    
    private void initUserLevelMetrics() {
		// The new definition is based on the summary set definition, and the merged set is then
		// filled from the summary metric set grouped by the levels from getAnalysisUserLevels,
		// which may first resolve the selector.
		_userlevel_definition = new MetricSetDefinition(0, _set_def);
		List<UserLevel> user_levels = getAnalysisUserLevels();
		
		_userlevel_metric_set = new UserLevelMergedMetricSetFactory(user_levels)
				.createMergedMetricSet( _userlevel_definition, getMetricSet(), getResult() );
    }
    
    
    /**
     * Provides individual performance goal analysis metrics for each user level and for all user levels.
     */
    public IMetricSet getPerformanceGoalMetricSet() {
    	// As with the user-level set, one init call fills both the goal definition and the goal
    	// metric set.
    	if (_perfgoal_metric_set == null) {
    		initPerformanceGoalMetrics();
    	}
    	return _perfgoal_metric_set;
    }
    
    public MetricSetDefinition getPerformanceGoalMetricSetDefinition() {
    	if (_perfgoal_definition == null) {
    		initPerformanceGoalMetrics();
    	}
    	return _perfgoal_definition;
    }
    
    private void initPerformanceGoalMetrics() {
        List<PerformanceAnalyzer> methods = getSummaryAnalysisMethods();
    	// The definition must exist before analyzePerformance runs, because the analysis fills a
    	// metric set shaped by it using this facade's data.
    	_perfgoal_definition = 
    		PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(methods);

    	_perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.analyzePerformance( 
    			_perfgoal_definition, this );
    }
    
    
    /**
     * Default metrics to use when other settings are not configured.
	 * Filter out the metrics not in Lite mode if appropriate.
     */
    @Override
    public MetricDefinition[] getDefaultMetrics() {
    	MetricDefinition[] metrics;
    	
    	// AVG_PAGE_DUR in the summary set selects the current summary metric list; without it the
    	// PRE34 list is used.
    	if ( _set_def.hasMetric(PredefinedMetricDefinition.AVG_PAGE_DUR) )
    		metrics = PredefinedMetricDefinition.REPORT_SUMMARY_METRICS;
    	else
    		metrics = PredefinedMetricDefinition.PRE34_SUMMARY_METRICS;
    	
		// Filter out the metrics not in Lite mode, if appropriate.
		if ( areLiteRestrictionsEnabled() ) {
			// In Lite mode the busy page users and page average wait time metrics are removed from
			// whichever list was chosen, and the trimmed array is assigned back.
			metrics = ArrayUtils.removeFrom( metrics, PredefinedMetricDefinition.BUSY_PAGE_USERS );
			metrics = ArrayUtils.removeFrom( metrics, PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME );	
		}
		
    	return metrics;
    }    
    
    public PerformanceGoalSummary getPerformanceGoalSummary() {
        if (_goal_summary == null) {
        	_goal_summary = new PerformanceGoalSummary(this);
        }
        return _goal_summary;
    }

	/**
	 * attempts to find the TransactionAnalysisFacade associated with an HttpTransaction
	 * @param metric_set_id metric set id for the HttpTransaction
	 * @returns found TransactionAnalysisFacade or null
	 */
	public TransactionAnalysisFacade findTransactionAnalysisFor(int metric_set_id) {
		// An unknown set id ends the search at once with null.
		HttpTransaction txn = _result.findTransaction(metric_set_id);
		if (txn==null)
		{
			return null;
		}
		// Walks every profile entry's pages; only PageAnalysisFacade steps carry transactions to
		// compare.
		for (ProfileEntryAnalysisFacade profile : getTestcaseAnalysis().getTestcases())					
		{
			for(PageStepAnalysisFacade page_step : profile.getPages())
			{
				if (page_step instanceof PageAnalysisFacade)
				{
					PageAnalysisFacade page = (PageAnalysisFacade)page_step;
					Iterator iterator = page.getTransactions().iterator();
					while (iterator.hasNext())
					{
						TransactionAnalysisFacade txn_analysis = (TransactionAnalysisFacade) iterator.next();
						// Matches by reference, so the transaction must be the very object
						// returned by findTransaction; the first match wins.
						if (txn_analysis.getTransaction()==txn)
							return txn_analysis;
					}
				}
			}			
		}
		return null;
	}
	
    private void setTestAnalysisMode(ApplicationMode.Mode mode) {
    	_analysis_mode = mode;    	
    }
    
	public boolean areLiteRestrictionsEnabled() {
    	// Only LITE enables the restrictions; any other mode, including null, leaves them off.
    	if (_analysis_mode == ApplicationMode.Mode.LITE)
    		return true;
		return false;
	}	
    
    /**
     * Set once in the constructor; every analysis and metric lookup in this facade reads from it.
     */
    private LoadtestResult _result;
    private List<ServerAnalysisFacade> _servers;
    private List<ServerMetricAnalysisFacade> _server_metrics;
    private List<HostAnalysisFacade> _hosts;
    private PerformanceGoalSummary _goal_summary;

    private UserCapacity2AnalysisFacade _usercap;
    private ArrayList<ProfileEntryAnalysisFacade> _entries;
    /**
     * Created eagerly and never null, unlike the lazily filled single-object caches.
     */
    private HashMap<MetricDefinition, PeakPageAnalysisFacade> _peak_analysis = new HashMap<MetricDefinition, PeakPageAnalysisFacade>();
    private HashMap<MetricDefinition, PeakPageAnalysisFacade> _peak_analysis_byusers = new HashMap<MetricDefinition, PeakPageAnalysisFacade>();
    private List<ErrorModel> _errors;
    private LoadtestErrorsAnalysisFacade _errors_analysis;
    private TestcasesAnalysisFacade _testcase_analysis;
    /**
     * This field and the next are filled together by initUserLevelMetrics and stay null until
     * either user-level getter is called.
     */
    private MetricSetDefinition _userlevel_definition = null;
    private IMetricSet _userlevel_metric_set = null;
    /**
     * Holds the levels chosen by getAnalysisUserLevels, so the user-level metric set and other
     * callers see the same list.
     */
    private List<UserLevel> _user_levels;
    /**
     * Filled together with the goal metric set by initPerformanceGoalMetrics.
     */
    private MetricSetDefinition _perfgoal_definition = null;
    private IMetricSet _perfgoal_metric_set = null;
    private ProfileEntryTable _profile_entry_table;  
    /**
     * Fixed at construction by the private setter; read only by areLiteRestrictionsEnabled.
     */
    private ApplicationMode.Mode _analysis_mode;
}
