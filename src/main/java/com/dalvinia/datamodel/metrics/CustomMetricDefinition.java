/*
 * Holds a metric definition whose properties are passed to the constructor and returned unchanged
 * by the getters. The exceptions are the fixed chart decimal places (0) and scale (1); a scale of
 * 1 makes MetricDefinition.scale return values unchanged. The export name is the display name, and
 * equality and hash code rest on the id alone.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.merging.MetricMerger;

import java.awt.Color;

/**
 * A metric defined at run time (for example the outcome of an analysis), with its name and
 * description given directly rather than looked up.
 */
public class CustomMetricDefinition extends MetricDefinition {

	public CustomMetricDefinition(String id, String name, String description, MetricRenderer renderer,
			MetricStorage storage, boolean numeric, Color color, MetricMerger parallel_merger, MetricMerger serial_merger) {
		_id = id;
		_name = name;
		_description = description;
		_renderer = renderer;
		_storage = storage;
		_numeric = numeric;
		_color = color;
		_parallel_merger = parallel_merger;
		_serial_merger = serial_merger;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public String getDescription() {
		return _description;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public MetricRenderer getRenderer() {
		return _renderer;
	}

	@Override
	public MetricStorage getStorage() {
		return _storage;
	}

	@Override
	public boolean isNumeric() {
		return _numeric;
	}

	@Override
	public Color getDefaultColor() {
		return _color;
	}

	@Override
	public int getDefaultChartDecimalPlaces() {
		return 0;
	}

	@Override
	public float getDefaultScale() {
		return 1.0f;
	}

	/**
	 * Either merger may be null. MetricSet then keeps the first non-null value for parallel
	 * samples, and PerformanceTrendDatasource shows the last sample instead of a serial merge.
	 */
	@Override
	public MetricMerger getParallelMerger() {
		return _parallel_merger;
	}

	@Override
	public MetricMerger getSerialMerger() {
		return _serial_merger;
	}

	@Override
	public String getExportName() {
		return _name;
	}

	/** Two custom definitions are equal when their ids are. */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof CustomMetricDefinition))
			return false;
		// A null id makes equals and hashCode throw. Two definitions with the same id but
		// different names compare equal.
		return _id.equals(((CustomMetricDefinition) obj)._id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	private final String _id;
	private final String _name;
	private final String _description;
	private final MetricRenderer _renderer;
	private final MetricStorage _storage;
	private final boolean _numeric;
	private final Color _color;
	private final MetricMerger _parallel_merger;
	private final MetricMerger _serial_merger;

	private static final long serialVersionUID = 1L;
}
