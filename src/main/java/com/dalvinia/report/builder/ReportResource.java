package com.dalvinia.report.builder;

import java.io.File;

/**
 * A file that is part of a report: a page, an image, a style sheet or a template.
 */
public abstract class ReportResource {

	protected ReportResource(CompoundReport report, String name) {
		_report = report;
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public CompoundReport getReport() {
		return _report;
	}

	/** The address of the resource relative to the report's folder. */
	public abstract String getUrl();

	/** The absolute address of the resource in the report's folder. */
	public String getFullUrl() {
		return new File(_report.getResourceManager().getBaseDirectory(), getUrl()).toURI().toString();
	}

	@Override
	public String toString() {
		return _name;
	}

	private final CompoundReport _report;
	private final String _name;
}
