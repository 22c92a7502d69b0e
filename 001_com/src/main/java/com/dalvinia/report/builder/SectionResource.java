package com.dalvinia.report.builder;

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

	@Override
	public String getUrl() {
		return getName() + ".html";
	}

	private final ReportSection _section;
}
