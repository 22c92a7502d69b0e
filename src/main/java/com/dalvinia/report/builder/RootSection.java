package com.dalvinia.report.builder;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.util.PropertyMap;

/**
 * The top of a report's section tree, with the header and footer every page shares.
 */
public class RootSection extends CompoundSection {

	public RootSection(CompoundReport report) {
		super(null, "Root", null);
		_report = report;
	}

	public CompoundReport getReport() {
		return _report;
	}

	public ReportSection getHeader() {
		return _header;
	}

	public void setHeader(ReportSection header) {
		_header = header;
	}

	public void setFooter(ReportSection footer) {
		_footer = footer;
	}

	/**
	 * The permanent link to a page of the product website with the given name (for example a
	 * video explaining a chart). The link is only written into the report.
	 */
	public String getPermlink(String name) {
		return SystemProperties.getInstance().getPermlink(name);
	}

	/** The link to the report logo. */
	public String getLogoLink() {
		return _report.getLogoLink();
	}

	/** Registers the page of a section added anywhere in the tree, and of its nested sections. */
	void sectionAdded(ReportSection section) {
		if (_report.getResourceManager().getResource(section.getId()) == null)
			_report.getResourceManager().registerResource(new SectionResource(_report, section));
		if (section instanceof CompoundSection) {
			for (ReportSection nested : ((CompoundSection) section).getSectionList())
				sectionAdded(nested);
		}
	}

	@Override
	public void initializeSharedDataProvider(EntireReportDataProvider provider) {
		if (_header != null)
			_header.initializeSharedDataProvider(provider);
		super.initializeSharedDataProvider(provider);
		if (_footer != null)
			_footer.initializeSharedDataProvider(provider);
	}

	@Override
	public void saveState(PropertyMap properties) {
		super.saveState(properties);
	}

	private final CompoundReport _report;
	private ReportSection _header;
	private ReportSection _footer;
}
