package com.dalvinia.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes a chart: how it looks (the chart descriptor) and what it shows (one item descriptor
 * per plotted series).
 */
public abstract class WpiChart {

	protected WpiChart(ChartDescriptor descriptor, ChartItemDescriptor[] items) {
		this(descriptor, Arrays.asList(items));
	}

	protected WpiChart(ChartDescriptor descriptor, List<ChartItemDescriptor> items) {
		_descriptor = descriptor;
		_items = new ArrayList<ChartItemDescriptor>(items);
	}

	public ChartDescriptor getChartDescriptor() {
		return _descriptor;
	}

	public int getNumberChartItemDescriptors() {
		return _items.size();
	}

	public ChartItemDescriptor getChartItemDescriptor(int index) {
		return _items.get(index);
	}

	private final ChartDescriptor _descriptor;
	private final List<ChartItemDescriptor> _items;
}
