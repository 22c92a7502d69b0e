/*
 * Checks the average duration plus factor times the standard deviation against the duration goal.
 * It prefers the general duration metrics and falls back to the page duration metrics, and returns
 * null when there is no defined goal or no complete pair of values.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;

/**
 * Checks the average duration plus a number of standard deviations against the duration goal.
 * With a factor of 2, for example, about 95% of normally distributed durations are covered.
 */
public class StandardDeviationAnalyzer extends PerformanceAnalyzer {

	public StandardDeviationAnalyzer(int factor) {
		_factor = factor;
	}

	@Override
	public String getId() {
		// The id encodes the factor, so analyzers with different factors are distinct under equals
		// and get separate outcome metrics.
		return "sdev_" + _factor;
	}

	@Override
	public String getName() {
		return TextFactory.getText("StandardDeviationAnalyzer.name", new Object[] { _factor });
	}

	@Override
	public Boolean analyze(MetricSetDefinition def, ISample sample, DurationGoal duration_goal, FailureRateGoal failure_goal) {
		if (duration_goal == null || !duration_goal.isDefined())
			return null;
		Number average = getNumber(def, sample, PredefinedMetricDefinition.AVG_DUR);
		Number deviation = getNumber(def, sample, PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
		// If either general metric is missing, both are read again from the page pair, so an
		// average is never combined with a deviation of the other kind.
		if (average == null || deviation == null) {
			average = getNumber(def, sample, PredefinedMetricDefinition.AVG_PAGE_DUR);
			deviation = getNumber(def, sample, PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION);
		}
		if (average == null || deviation == null)
			return null;
		// Example: average 800, deviation 150 and factor 2 check 1100 against the goal; a factor
		// of 0 checks just the average.
		return duration_goal.isMet(average.doubleValue() + _factor * deviation.doubleValue());
	}

	private final int _factor;

	private static final long serialVersionUID = 1L;
}
