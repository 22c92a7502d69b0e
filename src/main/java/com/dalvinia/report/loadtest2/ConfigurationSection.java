/*
 * Fills the section's template values from the load test analysis: its configuration, profile
 * entries and testcase.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.RootSection;

import java.util.Map;

/**
 * The configuration the test ran with: the load profile and its entries.
 */
public class ConfigurationSection extends LoadtestReportSection {

	public ConfigurationSection(RootSection root, LoadtestAnalysisFacade analysis) {
		super(root, analysis, "Configuration");
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		// Called first, so the three keys below replace any value the superclass stored under the
		// same name.
		super.buildModel(model);
		model.put("config", getAnalysis().getConfig());
		model.put("entries", getAnalysis().getProfileEntryProvider());
		model.put("testcases", getAnalysis().getTestcase());
	}
}
