package com.dalvinia.report.builder;

/**
 * The header shown at the top of every page of a report.
 */
public class HeaderSection extends ReportSection {

	public HeaderSection(RootSection root) {
		super(root, "Header", "Header.ftl");
	}
}
