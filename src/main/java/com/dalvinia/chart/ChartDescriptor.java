package com.dalvinia.chart;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * How a chart looks: legend, axis labels, the metric on the x axis, marker lines, value axes and
 * whether it follows live data.
 */
public class ChartDescriptor {

	public ChartDescriptor(boolean show_legend, boolean show_axis_labels, MetricDefinition x_axis_metric) {
		_show_legend = show_legend;
		_show_axis_labels = show_axis_labels;
		_x_axis_metric = x_axis_metric;
	}

	public boolean isShowLegend() {
		return _show_legend;
	}

	public boolean isShowAxisLabels() {
		return _show_axis_labels;
	}

	public MetricDefinition getXAxisMetric() {
		return _x_axis_metric;
	}

	/**
	 * Sets the labels of the value axes, by axis number (null entries leave an axis unlabelled).
	 *
	 * @param show whether the labels are shown
	 */
	public void setAxisLabels(String[] labels, boolean show) {
		_axis_labels = labels == null ? null : labels.clone();
		_show_axis_labels = show;
	}

	/** The label of the value axis, or null. */
	public String getAxisLabel(int axis) {
		if (axis < _axis_descriptors.size() && _axis_descriptors.get(axis).getLabel() != null)
			return _axis_descriptors.get(axis).getLabel();
		if (_axis_labels != null && axis < _axis_labels.length)
			return _axis_labels[axis];
		return null;
	}

	/**
	 * Makes the chart follow live data, showing at most the given number of most recent samples.
	 */
	public void setRollingChart(boolean rolling, int samples) {
		_rolling = rolling;
		_rolling_samples = samples;
	}

	public void addMarker(MarkerDescriptor marker) {
		_markers.add(marker);
	}

	public List<MarkerDescriptor> getMarkers() {
		return Collections.unmodifiableList(_markers);
	}

	/** Adds the descriptor of the next value axis (the first call describes axis 0). */
	public void addAxisDescriptor(ChartAxisDescriptor axis) {
		_axis_descriptors.add(axis);
	}

	public List<ChartAxisDescriptor> getAxisDescriptors() {
		return Collections.unmodifiableList(_axis_descriptors);
	}

	private final boolean _show_legend;
	private boolean _show_axis_labels;
	private final MetricDefinition _x_axis_metric;
	private String[] _axis_labels;
	private boolean _rolling = false;
	private int _rolling_samples = 0;
	private final List<MarkerDescriptor> _markers = new ArrayList<MarkerDescriptor>();
	private final List<ChartAxisDescriptor> _axis_descriptors = new ArrayList<ChartAxisDescriptor>();
}
