package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.storage.ObjectMetricStorage;

import java.io.Serializable;

/**
 * A method of checking measured results against the performance goals, applied to the merged
 * sample of one user level. The outcome is {@link Boolean#TRUE} when the goal is met,
 * {@link Boolean#FALSE} when it is missed and null when it cannot be evaluated (no goal, or no
 * value to check).
 */
public abstract class PerformanceAnalyzer implements Serializable {

	/** Identifies the method and its parameters, e.g. "dur_avg" or "sdev_2". */
	public abstract String getId();

	/** Describes the method for display. */
	public abstract String getName();

	/**
	 * Checks one sample.
	 *
	 * @param def the layout of the sample
	 * @param sample the merged sample of a user level
	 * @param duration_goal the duration goal that applies, or null
	 * @param failure_goal the failure rate goal that applies, or null
	 */
	public abstract Boolean analyze(MetricSetDefinition def, ISample sample, DurationGoal duration_goal, FailureRateGoal failure_goal);

	/** The metric that holds the outcomes of this method in an analysis metric set. */
	public MetricDefinition getResultDefinition() {
		return new ResultDefinition(this);
	}

	/** Reads a numeric value of the sample; null when the set lacks the metric or the value. */
	protected static Number getNumber(MetricSetDefinition def, ISample sample, MetricDefinition metric) {
		int index = def.findDefinitionIndex(metric);
		if (index < 0)
			return null;
		Object value = sample.getMetric(index);
		return value instanceof Number ? (Number) value : null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((PerformanceAnalyzer) obj).getId().equals(getId());
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}

	/** The outcome metric of an analyzer; it knows its analyzer. */
	public static class ResultDefinition extends CustomMetricDefinition {
		ResultDefinition(PerformanceAnalyzer analyzer) {
			super("analysis." + analyzer.getId(), analyzer.getName(), analyzer.getName(), OutcomeRenderer.INSTANCE,
					ObjectMetricStorage.INSTANCE, false, null, null, null);
			_analyzer = analyzer;
		}

		public PerformanceAnalyzer getAnalyzer() {
			return _analyzer;
		}

		private final PerformanceAnalyzer _analyzer;

		private static final long serialVersionUID = 1L;
	}

	/** Renders an outcome as passed, failed or not evaluated. */
	public static class OutcomeRenderer extends MetricRenderer {
		public static final OutcomeRenderer INSTANCE = new OutcomeRenderer();

		private OutcomeRenderer() {
		}

		@Override
		public String render(Object value) {
			if (Boolean.TRUE.equals(value))
				return TextFactory.getText("PerformanceAnalyzer.passed");
			if (Boolean.FALSE.equals(value))
				return TextFactory.getText("PerformanceAnalyzer.failed");
			return TextFactory.getText("PerformanceAnalyzer.not_evaluated");
		}

		private Object readResolve() {
			return INSTANCE;
		}

		private static final long serialVersionUID = 1L;
	}

	private static final long serialVersionUID = 1L;
}
