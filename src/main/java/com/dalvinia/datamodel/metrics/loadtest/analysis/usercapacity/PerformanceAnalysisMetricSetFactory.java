package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;

import java.util.List;

/**
 * Builds metric sets holding the outcomes of performance analysis methods per user level.
 */
public class PerformanceAnalysisMetricSetFactory {

	private PerformanceAnalysisMetricSetFactory() {
	}

	/** A definition with USER_LEVEL and one outcome metric per method. */
	public static MetricSetDefinition createMetricSetDefinition(List<PerformanceAnalyzer> methods) {
		MetricSetDefinition def = new MetricSetDefinition(0);
		def.addDefinition(PredefinedMetricDefinition.USER_LEVEL);
		for (PerformanceAnalyzer method : methods)
			def.addDefinition(method.getResultDefinition());
		return def;
	}

	/**
	 * Applies the methods of the definition (made by {@link #createMetricSetDefinition(List)}) to the
	 * test summary of each user level, against the test's failure rate goal.
	 */
	public static IMetricSet analyzePerformance(MetricSetDefinition def, LoadtestAnalysisFacade test) {
		return analyze(def, test.getUserLevelMetricSetDefinition(), test.getUserLevelMetricSet(), null,
				getFailureRateGoal(test.getResult()));
	}

	/**
	 * Applies the methods of the definition to each sample of a user level set.
	 *
	 * @param def the outcome definition
	 * @param userlevel_def the layout of the user level samples
	 * @param userlevel_set one merged sample per user level
	 */
	public static IMetricSet analyze(MetricSetDefinition def, MetricSetDefinition userlevel_def, IMetricSet userlevel_set,
			DurationGoal duration_goal, FailureRateGoal failure_goal) {
		MetricSet outcomes = new MetricSet(def);
		if (userlevel_set == null)
			return outcomes;
		int level_index = userlevel_def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
		for (ISample sample : userlevel_set.getSampleList()) {
			ISample outcome = new Sample(def.getNumberDefinitions());
			outcome.setMetric(0, level_index >= 0 ? sample.getMetric(level_index) : null);
			for (int i = 0; i < def.getNumberDefinitions(); i++) {
				MetricDefinition metric = def.getDefinition(i);
				if (metric instanceof PerformanceAnalyzer.ResultDefinition) {
					PerformanceAnalyzer analyzer = ((PerformanceAnalyzer.ResultDefinition) metric).getAnalyzer();
					outcome.setMetric(i, analyzer.analyze(userlevel_def, sample, duration_goal, failure_goal));
				}
			}
			outcomes.addSample(outcome);
		}
		return outcomes;
	}

	/** The failure rate goal of the test's profile, or null. */
	public static FailureRateGoal getFailureRateGoal(LoadtestResult result) {
		LoadProfile profile = result.getParentProfile();
		if (profile == null)
			profile = result.getLoadProfile();
		return profile == null ? null : profile.getFailureRateGoal();
	}
}
