/*
 * Fills the model of the slowest pages page with up to two views, each turned on by a flag of the
 * parent section: pages ranked over time and pages ranked over the user levels. Each view adds its
 * page list and, only when it holds at least one page, a duration chart. Both charts plot average
 * duration under the same localized axis label.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.dalvinia.report.builder.RootSection;

import java.util.Map;

/**
 * The pages with the longest durations, over time and over the user levels.
 */
public class SlowestPagesSection extends LoadtestReportSection {

	public SlowestPagesSection(RootSection root, LoadtestAnalysisFacade analysis) {
		super(root, analysis, "SlowestPages");
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		super.buildModel(model);
		String axis_label = TextFactory.getText("Duration_(min:sec)");
		if (isAnalyzeByTime()) {
			// The over-time ranking picks pages by maximum duration while its chart plots average
			// duration. The over-users ranking and its chart both use average duration.
			PeakPageAnalysisFacade by_time = getAnalysis().getPeakPageAnalysis(PredefinedMetricDefinition.MAX_DUR);
			model.put("pages_by_time", by_time.getPageList());
			if (by_time.getNumberPages() > 0)
				model.put("chart_by_time", WpiChartFactory.createPeakPageDurationSummaryChart(by_time,
						PredefinedMetricDefinition.AVG_DUR, axis_label, true, true, false));
		}
		if (isAnalyzeByUsers()) {
			PeakPageAnalysisFacade by_users = getAnalysis().getPeakPageAnalysisByUsers(PredefinedMetricDefinition.AVG_DUR);
			model.put("pages_by_users", by_users.getPageList());
			if (by_users.getNumberPages() > 0)
				model.put("chart_by_users", WpiChartFactory.createPeakPageDurationSummaryChart(by_users,
						PredefinedMetricDefinition.AVG_DUR, axis_label, true, true, true));
		}
	}
}
