package com.dalvinia.report.export;

import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.RootSection;

import java.util.Map;

/**
 * The main page of an exported report ("Summary"), which frames the other pages.
 */
public class IndexSection extends ReportSection {

	public IndexSection(RootSection root) {
		super(root, "Summary", "index.ftl");
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		model.put("report", getRootSection().getReport());
		model.put("sections", getRootSection().getSectionList());
	}
}
