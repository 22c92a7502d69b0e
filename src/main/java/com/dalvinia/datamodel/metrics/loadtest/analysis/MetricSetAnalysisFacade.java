package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.util.List;

/**
 * Figures derived from one metric set (totals, peaks, overall values), as numbers and as display
 * text rendered by each metric's renderer.
 */
public class MetricSetAnalysisFacade {

	public MetricSetAnalysisFacade(MetricSetDefinition set_def, IMetricSet set) {
		_set_def = set_def;
		_set = set;
	}

	public MetricSetDefinition getSetDefinition() {
		return _set_def;
	}

	public IMetricSet getMetricSet() {
		return _set;
	}

	public String getName() {
		return _set_def.getName();
	}

	/** The metrics shown when nothing else is configured: all metrics of the set. */
	public MetricDefinition[] getDefaultMetrics() {
		List<MetricDefinition> defs = _set_def.getDefinitionList();
		return defs.toArray(new MetricDefinition[defs.size()]);
	}

	/** Number of samples in the set. */
	public int getNumberSamples() {
		return _set == null ? 0 : _set.getNumberSamples();
	}

	/**
	 * Returns the value of the metric in the sample at the index; an index past the end means the
	 * last sample. Null when there is no such value.
	 */
	public Object computeMetric(int sample_index, MetricDefinition def) {
		int index = _set_def.findDefinitionIndex(def);
		if (index < 0 || _set == null || _set.getNumberSamples() == 0)
			return null;
		int sample_number = Math.max(0, Math.min(sample_index, _set.getNumberSamples() - 1));
		ISample sample = _set.getSample(sample_number);
		return sample == null ? null : sample.getMetric(index);
	}

	/** Renders the value of the metric in the sample at the index (past the end: the last one). */
	public String renderMetric(int sample_index, MetricDefinition def) {
		return def.render(computeMetric(sample_index, def));
	}

	/** Sum of the metric over all samples; 0 when no sample holds a value. */
	public Number computeMetricSummation(MetricDefinition def) {
		return computeSummation(_set_def, _set, def);
	}

	public String renderMetricSummation(MetricDefinition def) {
		return def.render(computeMetricSummation(def));
	}

	/** Largest value of the metric over all samples; 0 when no sample holds a value. */
	public Number computeMetricMaximum(MetricDefinition def) {
		return computeExtreme(def, true);
	}

	public String renderMetricMaximum(MetricDefinition def) {
		return def.render(computeMetricMaximum(def));
	}

	/** Smallest value of the metric over all samples; 0 when no sample holds a value. */
	public Number computeMetricMinimum(MetricDefinition def) {
		return computeExtreme(def, false);
	}

	/**
	 * The value of the metric over the whole set, merged with its serial merger (for example the
	 * average duration weighted by completions). Null when there is none.
	 */
	public Object computeMetricOverall(MetricDefinition def) {
		if (_set == null || !_set_def.hasMetric(def))
			return null;
		MetricMerger merger = def.getSerialMerger();
		if (merger == null)
			return computeMetric(Integer.MAX_VALUE, def);
		return merger.merge(def, _set_def, _set.getSampleList());
	}

	public String renderMetricOverall(MetricDefinition def) {
		return def.render(computeMetricOverall(def));
	}

	/** Renders the sum of the metric over all nested sets of this (composite) set. */
	public String renderChildSummationMetric(MetricDefinition def, MetricSetMap sets) {
		return def.render(computeChildSummationMetric(def, sets));
	}

	public Number computeChildSummationMetric(MetricDefinition def, MetricSetMap sets) {
		long long_total = 0;
		double double_total = 0;
		boolean integral = true;
		if (_set_def instanceof CompositeMetricSetDefinition) {
			for (MetricSetDefinition child : ((CompositeMetricSetDefinition) _set_def).getSubsets()) {
				Number sum = computeSummation(child, sets.getSet(child.getSetId()), def);
				if (sum instanceof Float || sum instanceof Double)
					integral = false;
				long_total += sum.longValue();
				double_total += sum.doubleValue();
			}
		}
		if (integral)
			return long_total;
		return double_total;
	}

	private static Number computeSummation(MetricSetDefinition set_def, IMetricSet set, MetricDefinition def) {
		int index = set_def.findDefinitionIndex(def);
		if (index < 0 || set == null)
			return 0L;
		long long_total = 0;
		double double_total = 0;
		boolean integral = true;
		for (ISample sample : set.getSampleList()) {
			Object value = sample.getMetric(index);
			if (!(value instanceof Number))
				continue;
			if (value instanceof Float || value instanceof Double)
				integral = false;
			long_total += ((Number) value).longValue();
			double_total += ((Number) value).doubleValue();
		}
		if (integral)
			return long_total;
		return double_total;
	}

	private Number computeExtreme(MetricDefinition def, boolean maximum) {
		int index = _set_def.findDefinitionIndex(def);
		if (index < 0 || _set == null)
			return 0;
		Number best = null;
		for (ISample sample : _set.getSampleList()) {
			Object value = sample.getMetric(index);
			if (!(value instanceof Number))
				continue;
			Number number = (Number) value;
			if (best == null || (maximum ? number.doubleValue() > best.doubleValue() : number.doubleValue() < best.doubleValue()))
				best = number;
		}
		return best == null ? 0 : best;
	}

	protected MetricSetDefinition _set_def;
	protected IMetricSet _set;
}
