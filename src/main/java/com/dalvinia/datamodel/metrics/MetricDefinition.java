package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.awt.Color;
import java.io.Serializable;

/**
 * Describes one metric (one column of a metric set): how it is named, stored, rendered, charted
 * and merged.
 */
public abstract class MetricDefinition implements Serializable {

	/** Display name of the metric. */
	public abstract String getName();

	/** Longer description of the metric. */
	public abstract String getDescription();

	/** Identifier that stays fixed for the metric. */
	public abstract String getId();

	/** Renders a value of this metric as text. */
	public abstract MetricRenderer getRenderer();

	/** Describes how values of this metric are stored in a sample. */
	public abstract MetricStorage getStorage();

	/** Whether the values of this metric are numbers. */
	public abstract boolean isNumeric();

	/** Color used when the metric is charted, or null for the chart default. */
	public abstract Color getDefaultColor();

	/** Number of decimal places shown on chart axes. */
	public abstract int getDefaultChartDecimalPlaces();

	/** Factor applied to the values before they are displayed. */
	public abstract float getDefaultScale();

	/** Merges values that are simultaneous in time (several sources), or null if not mergeable. */
	public abstract MetricMerger getParallelMerger();

	/** Merges values that follow each other in time, or null if not mergeable. */
	public abstract MetricMerger getSerialMerger();

	/** Name used when the metric is exported, e.g. as a column heading. */
	public abstract String getExportName();

	/**
	 * Renders a value of this metric: numbers are scaled by the default scale before the renderer
	 * formats them. A null value renders as an empty string.
	 */
	public String render(Object value) {
		if (value == null)
			return "";
		MetricRenderer renderer = getRenderer();
		if (renderer == null)
			renderer = MetricRenderer.DEFAULT;
		return renderer.render(scale(value));
	}

	/**
	 * Applies the default scale to a number. Values that are not numbers, and numbers of a metric
	 * with a scale of 1, are returned unchanged.
	 */
	public Object scale(Object value) {
		float scale = getDefaultScale();
		if (!(value instanceof Number) || scale == 1.0f || scale == 0.0f)
			return value;
		Number number = (Number) value;
		if (value instanceof Integer || value instanceof Long)
			return Math.round(number.doubleValue() * scale);
		return number.doubleValue() * scale;
	}

	@Override
	public String toString() {
		return getName();
	}

	private static final long serialVersionUID = 1L;
}
