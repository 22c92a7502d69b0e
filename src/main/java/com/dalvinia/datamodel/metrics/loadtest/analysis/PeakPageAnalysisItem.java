/*
 * Holds a page or step together with the peak value found for one metric. The name comes from the
 * page and the display string from the metric's renderer, and both are computed on every call.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.MetricDefinition;

/**
 * One page of a peak page analysis with its peak value.
 */
public class PeakPageAnalysisItem {

	public PeakPageAnalysisItem(PageStepAnalysisFacade page, MetricDefinition metric, Number peak) {
		_page = page;
		_metric = metric;
		_peak = peak;
	}

	public PageStepAnalysisFacade getPage() {
		return _page;
	}

	public Number getPeakValue() {
		return _peak;
	}

	public String getPeakValueString() {
		return _metric.render(_peak);
	}

	public String getName() {
		return _page.getName();
	}

	private final PageStepAnalysisFacade _page;
	private final MetricDefinition _metric;
	private final Number _peak;
}
