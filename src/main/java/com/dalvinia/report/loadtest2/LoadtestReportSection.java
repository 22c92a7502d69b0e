package com.dalvinia.report.loadtest2;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.RootSection;

import java.util.Map;

/**
 * A section of the load test report, built from the analysis of the test.
 */
public abstract class LoadtestReportSection extends ReportSection {

	protected LoadtestReportSection(RootSection root, LoadtestAnalysisFacade analysis, String id) {
		super(root, id, "loadtest2/" + id + ".ftl");
		_analysis = analysis;
	}

	public LoadtestAnalysisFacade getAnalysis() {
		return _analysis;
	}

	/** Whether the report shows results against the user levels. */
	protected boolean isAnalyzeByUsers() {
		return !_analysis.areLiteRestrictionsEnabled() && _analysis.getResult().getAnalysisSettings().isAnalyzeByUsersEnabled();
	}

	/** Whether the report shows results over time. */
	protected boolean isAnalyzeByTime() {
		return _analysis.areLiteRestrictionsEnabled() || _analysis.getResult().getAnalysisSettings().isAnalyzeByTimeEnabled();
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		model.put("analysis", _analysis);
		model.put("analyze_by_users", isAnalyzeByUsers());
		model.put("analyze_by_time", isAnalyzeByTime());
	}

	private final LoadtestAnalysisFacade _analysis;
}
