package com.dalvinia.chart;

import java.util.List;

/**
 * A line (or scatter) chart of one or more series against a common x axis.
 */
public class SimpleChart extends WpiChart {

	public SimpleChart(ChartDescriptor descriptor, ChartItemDescriptor[] items) {
		super(descriptor, items);
	}

	public SimpleChart(ChartDescriptor descriptor, List<ChartItemDescriptor> items) {
		super(descriptor, items);
	}
}
