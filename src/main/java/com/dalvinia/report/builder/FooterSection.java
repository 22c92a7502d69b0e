package com.dalvinia.report.builder;

/**
 * The footer shown at the bottom of every page of a report.
 */
public class FooterSection extends ReportSection {

	public FooterSection(RootSection root) {
		super(root, "Footer", "Footer.ftl");
	}
}
