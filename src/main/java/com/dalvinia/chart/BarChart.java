package com.dalvinia.chart;

/**
 * A chart drawing each series as bars, one group of bars per x value.
 */
public class BarChart extends WpiChart {

	public BarChart(ChartDescriptor descriptor, ChartItemDescriptor[] items) {
		super(descriptor, items);
	}
}
