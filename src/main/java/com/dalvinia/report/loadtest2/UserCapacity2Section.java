/*
 * Fills the model of the user capacity page with the capacity analysis itself, its capacity text,
 * its user levels and a capacity chart built from it.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.report.builder.RootSection;

import java.util.Map;

/**
 * The goals met and missed at each user level, and the resulting user capacity.
 */
public class UserCapacity2Section extends LoadtestReportSection {

	public UserCapacity2Section(RootSection root, LoadtestAnalysisFacade analysis) {
		// The id here is "UserCapacity", not the class name, so the template loaded is
		// loadtest2/UserCapacity.ftl.
		super(root, analysis, "UserCapacity");
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		super.buildModel(model);
		UserCapacity2AnalysisFacade capacity = getAnalysis().getUserCapacity();
		model.put("capacity", capacity);
		model.put("user_capacity", capacity.getUserCapacityString());
		model.put("user_levels", capacity.getUserLevels());
		model.put("capacity_chart", WpiChartFactory.createUserCapacity2Chart(capacity));
	}
}
