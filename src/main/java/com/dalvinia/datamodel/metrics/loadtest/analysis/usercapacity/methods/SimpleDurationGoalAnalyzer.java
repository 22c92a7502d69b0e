package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;

/**
 * Checks one duration metric (for example the average or the maximum duration, or the average
 * wait time) against the duration goal.
 */
public class SimpleDurationGoalAnalyzer extends PerformanceAnalyzer {

	public SimpleDurationGoalAnalyzer(MetricDefinition metric) {
		this(metric, false);
	}

	/**
	 * @param metric the duration metric checked
	 * @param wait_time whether the metric is a wait time rather than a duration (for naming)
	 */
	public SimpleDurationGoalAnalyzer(MetricDefinition metric, boolean wait_time) {
		_metric = metric;
		_wait_time = wait_time;
	}

	public MetricDefinition getMetric() {
		return _metric;
	}

	@Override
	public String getId() {
		return _metric.getId();
	}

	@Override
	public String getName() {
		return TextFactory.getText("SimpleDurationGoalAnalyzer.name", new Object[] { _metric.getName() });
	}

	@Override
	public Boolean analyze(MetricSetDefinition def, ISample sample, DurationGoal duration_goal, FailureRateGoal failure_goal) {
		if (duration_goal == null || !duration_goal.isDefined())
			return null;
		Number value = getNumber(def, sample, _metric);
		if (value == null)
			return null;
		return duration_goal.isMet(value.doubleValue());
	}

	private final MetricDefinition _metric;
	private final boolean _wait_time;

	private static final long serialVersionUID = 1L;
}
