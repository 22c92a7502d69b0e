package com.dalvinia.chart;

/**
 * A chart of one statistic taken from several sources (for example the average duration of each
 * page of a testcase), one series per source.
 */
public class SingleStatMultiSourceChart extends WpiChart {

	public SingleStatMultiSourceChart(ChartDescriptor descriptor, ChartItemDescriptor[] items) {
		super(descriptor, items);
	}
}
