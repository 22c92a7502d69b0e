/*
 * Fills the section's template values from the analysis, for both the summary and the detail
 * tables; getModel runs this once, on first request, and keeps the result.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.RootSection;

import java.util.Map;

/**
 * The detailed metrics of the test: the summary over time and each testcase, page and
 * transaction.
 */
public class DetailedMetricsSection extends LoadtestReportSection {

	public DetailedMetricsSection(RootSection root, LoadtestAnalysisFacade analysis) {
		super(root, analysis, "DetailedMetrics");
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		super.buildModel(model);
		model.put("summary_metrics", getAnalysis().getDefaultMetrics());
		model.put("summary_definition", getAnalysis().getSetDefinition());
		model.put("summary_set", getAnalysis().getMetricSet());
		// The profile entries are stored under the key testcases.
		model.put("testcases", getAnalysis().getProfileEntries());
		model.put("hosts", getAnalysis().getHosts());
	}
}
