package com.dalvinia.report.builder;

/**
 * An index of the topics of a report, each pointing at the sections that treat it.
 */
public class ReportIndex {

	public ReportIndex() {
	}
}
