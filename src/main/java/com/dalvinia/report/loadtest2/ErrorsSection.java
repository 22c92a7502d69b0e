/*
 * Fills the section's template values from the test's error analysis: the error and warning
 * counts, the grouped error models and the result's excluded error count.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestErrorsAnalysisFacade;
import com.dalvinia.report.builder.RootSection;

import java.util.Map;

/**
 * The errors of the test, grouped, and the failures over time.
 */
public class ErrorsSection extends LoadtestReportSection {

	public ErrorsSection(RootSection root, LoadtestAnalysisFacade analysis) {
		super(root, analysis, "Errors");
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		super.buildModel(model);
		LoadtestErrorsAnalysisFacade errors = getAnalysis().getErrorAnalysis();
		model.put("errors", errors);
		model.put("number_errors", errors.getNumberErrors());
		model.put("number_warnings", errors.getNumberWarnings());
		model.put("error_models", errors.getErrorModels());
		model.put("excluded_errors", getAnalysis().getResult().getExcludedErrorCount());
		// The failures chart is added only when the analysis has a metric set, so failures_chart
		// may be missing from the model.
		if (getAnalysis().getMetricSet() != null)
			model.put("failures_chart", WpiChartFactory.createTestFailuresChart(getAnalysis(), getAnalysis().getSetDefinition(),
					getAnalysis().getMetricSet(), true, true, false));
	}
}
