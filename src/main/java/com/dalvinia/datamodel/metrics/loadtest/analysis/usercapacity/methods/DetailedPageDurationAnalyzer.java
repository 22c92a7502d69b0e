package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.DurationDetail;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;

import java.util.Arrays;

/**
 * Checks that a share of the individual page durations (for example 99.9%) meets the duration
 * goal, using the detailed page durations.
 */
public class DetailedPageDurationAnalyzer extends PerformanceAnalyzer {

	/** @param percent the share of durations that must meet the goal, 0 to 1 */
	public DetailedPageDurationAnalyzer(float percent) {
		_percent = percent;
	}

	@Override
	public String getId() {
		return "pct_" + Math.round(_percent * 1000);
	}

	@Override
	public String getName() {
		return TextFactory.getText("DetailedPageDurationAnalyzer.name", new Object[] { _percent * 100f });
	}

	@Override
	public Boolean analyze(MetricSetDefinition def, ISample sample, DurationGoal duration_goal, FailureRateGoal failure_goal) {
		if (duration_goal == null || !duration_goal.isDefined())
			return null;
		int index = def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		if (index < 0)
			return null;
		Object value = sample.getMetric(index);
		if (!(value instanceof DurationDetail) || ((DurationDetail) value).getNumberDurations() == 0)
			return null;
		long[] durations = ((DurationDetail) value).getDurations();
		Arrays.sort(durations);
		// nearest rank: the duration below which the given share of all durations lie
		int rank = (int) Math.ceil(_percent * durations.length);
		rank = Math.max(1, Math.min(durations.length, rank));
		return duration_goal.isMet(durations[rank - 1]);
	}

	private final float _percent;

	private static final long serialVersionUID = 1L;
}
