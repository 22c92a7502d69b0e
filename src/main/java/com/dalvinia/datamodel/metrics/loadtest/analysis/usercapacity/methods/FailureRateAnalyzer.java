/*
 * Checks one ratio metric of a user level's merged sample against the failure rate goal. It
 * returns null when no goal is defined or the sample has no numeric value for the metric;
 * otherwise it returns the goal's verdict on the value as a double.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;

/**
 * Checks a failure rate metric (a ratio) against the failure rate goal.
 */
public class FailureRateAnalyzer extends PerformanceAnalyzer {

	public FailureRateAnalyzer(MetricDefinition rate_metric) {
		_metric = rate_metric;
	}

	public MetricDefinition getMetric() {
		return _metric;
	}

	@Override
	public String getId() {
		// The id is the metric's id, so the equals and hashCode inherited from PerformanceAnalyzer
		// treat two instances on the same metric as the same method.
		return _metric.getId();
	}

	@Override
	public String getName() {
		return TextFactory.getText("FailureRateAnalyzer.name", new Object[] { _metric.getName() });
	}

	@Override
	public Boolean analyze(MetricSetDefinition def, ISample sample, DurationGoal duration_goal, FailureRateGoal failure_goal) {
		if (failure_goal == null || !failure_goal.isDefined())
			return null;
		Number rate = getNumber(def, sample, _metric);
		if (rate == null)
			return null;
		return failure_goal.isMet(rate.doubleValue());
	}

	private final MetricDefinition _metric;

	private static final long serialVersionUID = 1L;
}
