package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One series of a chart: the column of the x values and of the y values in one or more metric
 * sets, the value axis it is drawn against, and how it is drawn.
 */
public class ChartItemDescriptor {

	public ChartItemDescriptor(MetricSetDefinition set_def, IMetricSet set, int x_metric_index, int y_metric_index, int axis) {
		this(Collections.singletonList(set_def), Collections.singletonList(set), x_metric_index, y_metric_index, axis);
	}

	/** A series drawn from several sets of the same layout. */
	public ChartItemDescriptor(List<MetricSetDefinition> set_defs, List<IMetricSet> sets, int x_metric_index, int y_metric_index, int axis) {
		_set_defs = new ArrayList<MetricSetDefinition>(set_defs);
		_sets = new ArrayList<IMetricSet>(sets);
		_x_metric_index = x_metric_index;
		_y_metric_index = y_metric_index;
		_axis = axis;
		MetricDefinition y = getYMetric();
		if (y != null) {
			_name = y.getName();
			_color = y.getDefaultColor();
		}
	}

	public List<MetricSetDefinition> getSetDefinitions() {
		return Collections.unmodifiableList(_set_defs);
	}

	public List<IMetricSet> getMetricSets() {
		return Collections.unmodifiableList(_sets);
	}

	public int getXMetricIndex() {
		return _x_metric_index;
	}

	public int getYMetricIndex() {
		return _y_metric_index;
	}

	/** The metric of the y values, or null when the column is not defined. */
	public MetricDefinition getYMetric() {
		if (_set_defs.isEmpty() || _set_defs.get(0) == null)
			return null;
		MetricSetDefinition def = _set_defs.get(0);
		if (_y_metric_index < 0 || _y_metric_index >= def.getNumberDefinitions())
			return null;
		return def.getDefinition(_y_metric_index);
	}

	public int getAxis() {
		return _axis;
	}

	public void setDashedLine(boolean dashed) {
		_dashed_line = dashed;
	}

	public boolean isDashedLine() {
		return _dashed_line;
	}

	/** Whether each value is drawn as a shape. */
	public boolean _plot_shapes = false;
	/** Whether the values are drawn as unconnected points. */
	public boolean _scatter_chart = false;
	/** The color of the series. */
	public Color _color;
	/** The name of the series in the legend. */
	public String _name;
	/** Column of a metric that must be present (non-zero) for a value to be drawn, or -1. */
	public int _control_metric_index = -1;

	private final List<MetricSetDefinition> _set_defs;
	private final List<IMetricSet> _sets;
	private final int _x_metric_index;
	private final int _y_metric_index;
	private final int _axis;
	private boolean _dashed_line = false;
}
