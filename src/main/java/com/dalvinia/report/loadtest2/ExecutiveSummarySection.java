/*
 * Provides the test's headline figures in two ways. initializeSharedDataProvider publishes eight
 * formatted values to the report-wide provider under dotted top-level-metrics keys. buildModel
 * puts a wider set of figures into this section's own values, together with the user capacity text
 * and an optional page duration chart.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.RootSection;
import com.dalvinia.report.provider.EntireReportDataProvider;

import java.util.Map;

/**
 * The summary of the test: its top-level figures, the user capacity and the page duration chart.
 */
public class ExecutiveSummarySection extends LoadtestReportSection {

	public ExecutiveSummarySection(RootSection root, LoadtestAnalysisFacade analysis) {
		super(root, analysis, "ExecutiveSummary");
	}

	@Override
	public void initializeSharedDataProvider(EntireReportDataProvider provider) {
		LoadtestAnalysisFacade analysis = getAnalysis();
		provider.addString("top-level-metrics.start-time", analysis.getStartTime());
		provider.addString("top-level-metrics.duration", analysis.getDuration());
		// Completed pages are taken from the total repeats figure, and failed pages from the total
		// failures figure.
		provider.addString("top-level-metrics.completed-pages", analysis.getTotalRepeats());
		provider.addString("top-level-metrics.total-hits", analysis.getTotalHits());
		provider.addString("top-level-metrics.peak-hits-sec", analysis.getPeakHitsSec());
		provider.addString("top-level-metrics.peak-transfer-speed", analysis.getPeakTransferSpeed());
		provider.addString("top-level-metrics.peak-cases-min", analysis.getPeakCasesMin());
		provider.addString("top-level-metrics.total-pages-failed", analysis.getTotalFailures());
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		super.buildModel(model);
		LoadtestAnalysisFacade analysis = getAnalysis();
		model.put("name", analysis.getName());
		model.put("start_time", analysis.getStartTime());
		model.put("duration", analysis.getDuration());
		model.put("max_users", analysis.getMaxUsers());
		model.put("total_hits", analysis.getTotalHits());
		// Repeats and failures are passed with separate label values, so the template shows the
		// analysis's label next to each count.
		model.put("total_repeats_label", analysis.getTotalRepeatsLabel());
		model.put("total_repeats", analysis.getTotalRepeats());
		model.put("total_failures_label", analysis.getTotalFailuresLabel());
		model.put("total_failures", analysis.getTotalFailures());
		model.put("peak_hits_sec", analysis.getPeakHitsSec());
		model.put("peak_transfer_speed", analysis.getPeakTransferSpeed());
		model.put("peak_cases_min", analysis.getPeakCasesMin());
		// The user capacity is stored as its display string, not as the capacity object.
		model.put("user_capacity", analysis.getUserCapacity().getUserCapacityString());
		// The chart needs both the average page duration metric and a metric set; otherwise
		// page_duration_chart is left out of the model.
		if (analysis.hasAveragePageDurationMetric() && analysis.getMetricSet() != null) {
			model.put("page_duration_chart", WpiChartFactory.createLoadtestPageDurationMinMaxAvgChart(analysis,
					analysis.getSetDefinition(), analysis.getMetricSet(), PredefinedMetricDefinition.TOTAL_USERS,
					PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false));
		}
	}
}
