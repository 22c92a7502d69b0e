package com.dalvinia.report;

import com.dalvinia.report.builder.ReportSection;

/**
 * A report made of sections, each rendered to a page.
 */
public interface Report2 {

	int getId();

	void setId(int id);

	String getName();

	/** Identifies the kind of report, e.g. "loadtest2". */
	String getReportKey();

	/** The section shown first. */
	ReportSection getDefaultSection();

	/** The address of the report's main page. */
	String getURL();
}
