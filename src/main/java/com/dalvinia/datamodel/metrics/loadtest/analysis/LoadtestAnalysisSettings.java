/*
 * Holds the load-test analysis preferences as string-keyed entries in a PropertyMap, with typed
 * getters that supply a built-in default when a key is absent. Three selector methods combine the
 * enabled flags, the page or transaction duration goal and which metrics the result's test summary
 * definition contains into ordered lists of PerformanceAnalyzer objects. Integer lists are kept as
 * encoded strings and decoded into a new list on each read. One shared instance, DEFAULT_SETTINGS,
 * is loaded lazily from the preferences directory by getDefaultSettings and replaced by
 * saveAsDefault, which also writes it to disk.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.DetailedPageDurationAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.FailureRateAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.SimpleDurationGoalAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.StandardDeviationAnalyzer;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The key strings below are what gets persisted, so renaming one means a file saved under the old
 * key is no longer read by that getter and the default is returned instead.
 */
public class LoadtestAnalysisSettings extends PropertyMap {
    /**
     * Enable flags for the duration analyzers; their defaults differ: max duration and
     * average-plus-deviation are off, average duration and average wait are on.
     */
    private static final String ANALYSIS_MAX_DURATION = "analysis.max_duration";
    private static final String ANALYSIS_AVG_DURATION = "analysis.avg_duration";
    private static final String ANALYSIS_AVG_WAIT = "analysis.avg_wait";
    private static final String ANALYSIS_AVG_PLUS_STDDEV = "analysis.avg_plus_stddev";
    private static final String STANDARD_DEVIATION_FACTORS = "analysis.avg_plus_stddev.factors";

    public boolean isMaxDurationAnalysisEnabled() {
        return getBoolean(ANALYSIS_MAX_DURATION, false);
    }

    public void setMaxDurationAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYSIS_MAX_DURATION, enabled);
    }

    public boolean isAvgDurationAnalysisEnabled() {
        return getBoolean(ANALYSIS_AVG_DURATION, true);
    }

    public void setAvgDurationAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYSIS_AVG_DURATION, enabled);
    }

    public boolean isAvgWaitAnalysisEnabled() {
        return getBoolean(ANALYSIS_AVG_WAIT, true);
    }

    public void setAvgWaitAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYSIS_AVG_WAIT, enabled);
    }

    public boolean isAvgPlusStdDevAnalysisEnabled() {
        return getBoolean(ANALYSIS_AVG_PLUS_STDDEV, false);
    }

    public void setAvgPlusStdDevAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYSIS_AVG_PLUS_STDDEV, enabled);
    }

    /**
     * Decodes the stored string into a new list on every call, so editing the returned list does
     * not change the setting; the default "2" yields [2], which produces a single
     * StandardDeviationAnalyzer(2).
     */
    public List<Integer> getStandardDeviationFactors() {
        List<Integer> list = new ArrayList<Integer>();

        ArrayUtils.addAllToCollection(StringUtils.decodeIntegerArray(getString(STANDARD_DEVIATION_FACTORS, "2")), list);

        return list;
    }

    /**
     * Stored through encodeIntegerArray so that decodeIntegerArray in the getter can read it back;
     * the values are not checked against AVAILABLE_STDDEV_FACTORS.
     */
    public void setStandardDeviationFactors(List<Integer> factors) {
        setString(STANDARD_DEVIATION_FACTORS, StringUtils.encodeIntegerArray(ArrayUtils.toIntArray(factors)));
    }

    /**
     * The factor choices offered for selection; nothing in this class limits stored factors to
     * this set.
     */
    public static final int[] AVAILABLE_STDDEV_FACTORS = { 1, 2, 3, 4 };

    private static final String ANALYSIS_PERCENT_DURATION = "analysis.percentage_duration";
    private static final String DETAILED_DURATION_PERCENTAGES = "analysis.percentage_duration.list";

    public boolean isPercentageDurationAnalysisEnabled() {
        return getBoolean(ANALYSIS_PERCENT_DURATION, false);
    }

    public void setPercentageDurationAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYSIS_PERCENT_DURATION, enabled);
    }

    /**
     * Values are in tenths of a percent: the default "999" becomes 0.999f when
     * getSelectedPageAnalysisMethods divides by 1000.
     */
    public List<Integer> getDetailedDurationPercentages() {
        List<Integer> list = new ArrayList<Integer>();

        ArrayUtils.addAllToCollection(StringUtils.decodeIntegerArray(getString(DETAILED_DURATION_PERCENTAGES, "999")), list);

        return list;
    }

    public void setDetailedDurationPercentages(List<Integer> percentages) {
        setString(DETAILED_DURATION_PERCENTAGES, StringUtils.encodeIntegerArray(ArrayUtils.toIntArray(percentages)));
    }

    /**
     * After division by 1000 these range from 0.5f to 0.999f.
     */
    public static final int[] AVAILABLE_DETAILED_PERCENTAGES = { 500, 700, 800, 850, 900, 950, 970, 980, 985, 990, 995, 999 };

    /**
     * The three failure-analysis flags all default to true; the analyzers are still added only
     * when the test summary definition contains PAGE_FAILURE_RATE.
     */
    private static final String ANALYSIS_SUMMARY_PAGE_FAILURES = "analysis.failure.summary_pages";
    public boolean isSummaryLevelPageFailureAnalysisEnabled() {
        return getBoolean(ANALYSIS_SUMMARY_PAGE_FAILURES, true);
    }

    public void setSummaryLevelPageFailureAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYSIS_SUMMARY_PAGE_FAILURES, enabled);
    }

    private static final String ANALYSIS_PAGE_FAILURES = "analysis.failure.pages";
    public boolean isPageLevelFailureAnalysisEnabled() {
        return getBoolean(ANALYSIS_PAGE_FAILURES, true);
    }

    public void setPageLevelFailureAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYSIS_PAGE_FAILURES, enabled);
    }

    private static final String ANALYSIS_SUMMARY_TXN_FAILURES = "analysis.failure.txns";
    public boolean isTransactionLevelFailureAnalysisEnabled() {
        return getBoolean(ANALYSIS_SUMMARY_TXN_FAILURES, true);
    }

    public void setTransactionLevelFailureAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYSIS_SUMMARY_TXN_FAILURES, enabled);
    }

    /**
     * Failure rate is the only analysis offered at summary level, and the duration goal plays no
     * part in it.
     */
    public List<PerformanceAnalyzer> getSelectedSummaryAnalysisMethods(LoadtestResult result) {
        List<PerformanceAnalyzer> methods = new ArrayList<PerformanceAnalyzer>();

        if (isSummaryLevelPageFailureAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE) > 0) {
            methods.add(new FailureRateAnalyzer(PredefinedMetricDefinition.PAGE_FAILURE_RATE));
        }

        return methods;
    }

    /**
     * Analyzers are appended in a fixed order: max duration, average duration, average wait, one
     * per deviation factor, one per percentage, then failure rate. A NoPageDurationGoal suppresses
     * every duration analyzer but leaves failure analysis in place.
     */
    public List<PerformanceAnalyzer> getSelectedPageAnalysisMethods(LoadtestResult result, PerformanceGoal duration_goal) {
        List<PerformanceAnalyzer> methods = new ArrayList<PerformanceAnalyzer>();

        if (! (duration_goal instanceof NoPageDurationGoal) && isMaxDurationAnalysisEnabled()) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.MAX_DUR));
        }

        if (! (duration_goal instanceof NoPageDurationGoal) && isAvgDurationAnalysisEnabled()) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.AVG_DUR));
        }

        // The check looks for PAGE_AVERAGE_WAIT_TIME in the summary definition, while the analyzer
        // is built on RESOURCE_AVERAGE_WAIT_TIME with the extra true argument.
        if (! (duration_goal instanceof NoPageDurationGoal) && isAvgWaitAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME) > 0) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, true));
        }

        // If the TestSummaryDefinition doesn't have PAGE_DURATION_STANDARD_DEVIATION in it then this test's cluster nodes cannot
        // support standard deviation analysis.
        if (! (duration_goal instanceof NoPageDurationGoal) && isAvgPlusStdDevAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION) > 0) {
            // With factors [1, 3], two StandardDeviationAnalyzer instances are added, in stored
            // order.
            for (Integer factor : getStandardDeviationFactors()) {
                methods.add(new StandardDeviationAnalyzer(factor));
            }
        }

        // If the TestSummaryDefinition doesn't have PAGE_DURATION_DETAIL in its PageStepMetricDefinition then this test's cluster nodes cannot
        // support percentage duration analysis.
        if (! (duration_goal instanceof NoPageDurationGoal) && isPercentageDurationAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0).getPageStepMetricDefinitions().get(0).findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL) > 0) {
            for(Integer percent_setting : getDetailedDurationPercentages()) {
                // Float division turns the stored integer into a fraction: 950 gives 0.95f, 999
                // gives 0.999f.
                float percent = percent_setting.intValue() / 1000.0f;
                
                methods.add(new DetailedPageDurationAnalyzer(percent));
            }
        }

        // Presence is checked with PAGE_FAILURE_RATE, but the page-level analyzer is built with
        // FAILURE_RATE, unlike the summary-level one.
        if (isPageLevelFailureAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE) > 0) {
            methods.add(new FailureRateAnalyzer(PredefinedMetricDefinition.FAILURE_RATE));
        }

        return methods;
    }

    /**
     * Mirrors the page selector with NoTransactionDurationGoal as the gate and without percentage
     * analysis; the availability checks still look up the PAGE_ metric definitions in the test
     * summary definition.
     */
    public List<PerformanceAnalyzer> getSelectedTransactionAnalysisMethods(LoadtestResult result, PerformanceGoal duration_goal) {
        List<PerformanceAnalyzer> methods = new ArrayList<PerformanceAnalyzer>();

        if (! (duration_goal instanceof NoTransactionDurationGoal) && isMaxDurationAnalysisEnabled()) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.MAX_DUR));
        }

        if (! (duration_goal instanceof NoTransactionDurationGoal) && isAvgDurationAnalysisEnabled()) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.AVG_DUR));
        }

        if (! (duration_goal instanceof NoTransactionDurationGoal) && isAvgWaitAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME) > 0) {
            methods.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, true));
        }

        // If the TestSummaryDefinition doesn't have PAGE_DURATION_STANDARD_DEVIATION in it then this test's cluster nodes cannot
        // support standard deviation analysis.
        if (! (duration_goal instanceof NoTransactionDurationGoal) && isAvgPlusStdDevAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION) > 0) {
            for (Integer factor : getStandardDeviationFactors()) {
                methods.add(new StandardDeviationAnalyzer(factor));
            }
        }

        // Controlled by its own transaction flag, independent of the page-level failure flag.
        if (isTransactionLevelFailureAnalysisEnabled() && result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE) > 0) {
            methods.add(new FailureRateAnalyzer(PredefinedMetricDefinition.FAILURE_RATE));
        }

        return methods;
    }

    /**
     * The first call reads from disk; later calls return the same cached object, so changes made
     * to it are seen by every caller until saveAsDefault or a direct assignment replaces it.
     */
    public static LoadtestAnalysisSettings getDefaultSettings() {
        // Default settings already loaded, return them
        if (DEFAULT_SETTINGS != null) {
            return DEFAULT_SETTINGS;
        }

        File file = new File(SystemProperties.getPreferencesFileLocation(), FILENAME);
        File old_file = new File(SystemProperties.getPreferencesFileLocation(), OLD_FILENAME);

        // The current file name wins; the old file is read only when the current one is missing
        // and the old one exists.
        if (! file.exists() && old_file.exists()) file = old_file;

        LoadtestAnalysisSettings settings = new LoadtestAnalysisSettings();

        // A failed load is logged rather than thrown, and the instance is still cached and
        // returned.
        if (file.exists()) {
            try {
                settings.load(file);
            } catch (IOException e) {
                Debug.log.out("LoadtestAnalysisSettings.getDefaultSettings()", e);
            }
        } else {
            // With neither file present, file still points to FILENAME, so that is the source
            // recorded here although nothing was read.
            settings.setSourceFile(file);
        }

        DEFAULT_SETTINGS = settings;

        return DEFAULT_SETTINGS;
    }

    private static final String USERCAP_DUR_THRESHOLD = "usercap.duration_threshold";
    private static final String USERCAP_DUR_COMPLIANCE = "usercap.duration_compliance";
    private static final String USERCAP_ERROR_THRESHOLD = "usercap.error_threshold";
    private static final String USERCAP_METRIC = "usercap.metric";

    /**
     * Threshold default is 3000; compliance defaults to 1.0f and the error threshold to 0.0f.
     */
    public int getDurationThreshold() {
        return getInt(USERCAP_DUR_THRESHOLD, 3000);
    }

    public void setDurationThreshold(int threshold) {
        setInt(USERCAP_DUR_THRESHOLD, threshold);
    }

    public float getDurationCompliance() {
        return getFloat(USERCAP_DUR_COMPLIANCE, 1.0f);
    }

    public void setDurationCompliance(float threshold) {
        setFloat(USERCAP_DUR_COMPLIANCE, threshold);
    }

    public float getErrorThreshold() {
        return getFloat(USERCAP_ERROR_THRESHOLD, 0.0f);
    }

    public void setErrorThreshold(float threshold) {
        setFloat(USERCAP_ERROR_THRESHOLD, threshold);
    }

    /**
     * Creates a new PredefinedMetricDefinition from the stored type number on every call,
     * defaulting to TYPE_AVG_DUR.
     */
    public MetricDefinition getAnalysisMetric() {
        int type = getInt(USERCAP_METRIC, PredefinedMetricDefinition.TYPE_AVG_DUR);

        return new PredefinedMetricDefinition(type);
    }

    public void setAnalysisMetric(MetricDefinition metric) {
        // The cast means passing any MetricDefinition that is not a PredefinedMetricDefinition
        // throws ClassCastException.
        setInt(USERCAP_METRIC, ((PredefinedMetricDefinition)metric).getType());
    }

    private static final String LIMIT_ERRORS = "errors.limit";
    private static final String LIMIT_ERROR_AMOUNT = "errors.limit.value";
    private static final String ERRORS_HIDE_DUPLICATES = "errors.hidedupes";

    /**
     * Error-display options: limiting is off by default, the limit defaults to 100, and duplicate
     * hiding is on.
     */
    public boolean isLimitDisplayedErrors() {
        return getBoolean(LIMIT_ERRORS, false);
    }

    public void setLimitDisplayedErrors(boolean limit) {
        setBoolean(LIMIT_ERRORS, limit);
    }

    public int getLimitErrorDisplay() {
        return getInt(LIMIT_ERROR_AMOUNT, 100);
    }

    public void setLimitErrorDisplay(int limit) {
        setInt(LIMIT_ERROR_AMOUNT, limit);
    }

    public boolean isHideDuplicateErrors() {
        return getBoolean(ERRORS_HIDE_DUPLICATES, true);
    }

    public void setHideDuplicateErrors(boolean hide) {
        setBoolean(ERRORS_HIDE_DUPLICATES, hide);
    }

    private static final String ANALYZE_BY_TIME = "analysis.by_time";
    private static final String ANALYZE_BY_USERS = "analysis.by_users";
    private static final String ANALYZE_BY_USERS_IGNORE_RAMPDOWN = "analysis.by_users.ignore_rampdown";
    private static final String CHART_WIDTH = "chart.width";
    private static final String CHART_HEIGHT = "chart.height";
    private static final String CUSTOM_LOGO_PATH = "custom_logo_path";

    /**
     * Analysis by time and by users are both on by default, as is ignoring ramp-down in user
     * analysis.
     */
    public boolean isAnalyzeByTimeEnabled() {
        return getBoolean(ANALYZE_BY_TIME, true);
    }

    public void setAnalyzeByTimeEnabled(boolean enabled) {
        setBoolean(ANALYZE_BY_TIME, enabled);
    }

    public boolean isAnalyzeByUsersEnabled() {
        return getBoolean(ANALYZE_BY_USERS, true);
    }

    public void setAnalyzeByUsersEnabled(boolean enabled) {
        setBoolean(ANALYZE_BY_USERS, enabled);
    }

    public boolean isIgnoreRampdownInUserAnalysisEnabled() {
        return getBoolean(ANALYZE_BY_USERS_IGNORE_RAMPDOWN, true);
    }

    public void setIgnoreRampdownInUseAnalysisEnabled(boolean enabled) {
        setBoolean(ANALYZE_BY_USERS_IGNORE_RAMPDOWN, enabled);
    }

    /**
     * getInt without a default throws NoSuchElementException when a key is missing; if either key
     * is absent both are discarded, so a stored width of 900 with no height still gives 730 x 400.
     */
    public Dimension getChartSize() {
        int width;
        int height;
        
        try {
            width = getInt(CHART_WIDTH);
            height = getInt(CHART_HEIGHT);
        } catch (NoSuchElementException e) {
            return new Dimension(730, 400);
        }

        return new Dimension(width, height);
    }

    public void setChartSize(Dimension size) {
        setInt(CHART_WIDTH, size.width);
        setInt(CHART_HEIGHT, size.height);
    }

    public String getCustomLogoPath() {
        // Returns null when no custom logo has been set.
        return getString(CUSTOM_LOGO_PATH, null);
    }

    public void setCustomLogoPath(String path) {
        setString(CUSTOM_LOGO_PATH, path);
    }

    /**
     * Always writes under FILENAME, never OLD_FILENAME, so once this has been called the old file
     * stops being read.
     */
    public static void saveAsDefault(LoadtestAnalysisSettings settings) {
        File file = new File(SystemProperties.getPreferencesFileLocation(), FILENAME);

        try {
            settings.save(file, LoadtestAnalysisSettings.class.getSimpleName());
        } catch (IOException e) {
            Debug.log.out("LoadtestAnalysisSettings.saveAsDefault()", e);
        }

        // These two steps run even when saving failed, so the in-memory default is replaced
        // whether or not the file was written.
        settings.setSourceFile(file);

        DEFAULT_SETTINGS = settings;
    }

    public LoadtestAnalysisSettings() {
        super();
    }


    /**
     * Delegates to PropertyMap's copy constructor.
     */
    public LoadtestAnalysisSettings(LoadtestAnalysisSettings copy) {
        super(copy);
    }

    /**
     * null means "not yet loaded"; getDefaultSettings tests for that, so assigning a non-null
     * value here bypasses loading from disk.
     */
    public static LoadtestAnalysisSettings DEFAULT_SETTINGS = null;

    /**
     * OLD_FILENAME is only read as a fallback in getDefaultSettings; this class never writes it.
     */
    public static final String FILENAME = "LoadtestAnalysisSettings.properties";
    public static final String OLD_FILENAME = "LoadTestReportSettings.properties";

    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    static final long serialVersionUID = -8984970697949431458L;
}
