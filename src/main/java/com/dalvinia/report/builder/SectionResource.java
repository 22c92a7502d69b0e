package com.dalvinia.report.builder;

import com.dalvinia.report.export.IndexSection;

/**
 * The page a section is rendered to.
 */
public class SectionResource extends ReportResource {

	public SectionResource(CompoundReport report, ReportSection section) {
		super(report, section.getId());
		_section = section;
	}

	public ReportSection getSection() {
		return _section;
	}

	/** The page of the index section is the report folder's index.html. */
	@Override
	public String getUrl() {
		return _section instanceof IndexSection ? "index.html" : getName() + ".html";
	}

	private final ReportSection _section;
}
