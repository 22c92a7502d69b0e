package com.dalvinia.chart;

/**
 * A value axis of a chart: its label and, optionally, a fixed range.
 */
public class ChartAxisDescriptor {

	public ChartAxisDescriptor() {
	}

	public String getLabel() {
		return _label;
	}

	public void setLabel(String label) {
		_label = label;
	}

	/** Fixes the range of the axis. */
	public void setRange(double min, double max) {
		_min = min;
		_max = max;
		_range_set = true;
	}

	public boolean isRangeSet() {
		return _range_set;
	}

	public double getMinimum() {
		return _min;
	}

	public double getMaximum() {
		return _max;
	}

	private String _label;
	private boolean _range_set = false;
	private double _min;
	private double _max;
}
