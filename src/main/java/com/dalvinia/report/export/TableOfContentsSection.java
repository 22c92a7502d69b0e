package com.dalvinia.report.export;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.RootSection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of contents of a report: a link to each shown section.
 */
public class TableOfContentsSection extends ReportSection {

	public TableOfContentsSection(RootSection root) {
		super(root, "TableOfContents", "toc.ftl");
	}

	/** Title and address of each shown section other than the index and this one. */
	public List<Map<String, String>> getEntries() {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		RootSection root = getRootSection();
		CompoundReport report = root.getReport();
		for (ReportSection section : root.getSectionList()) {
			if (section == this || section instanceof IndexSection || !section.isShownInParent())
				continue;
			Map<String, String> entry = new LinkedHashMap<String, String>();
			entry.put("title", section.getTitle());
			entry.put("url", report.getUrl(section));
			entries.add(entry);
		}
		return entries;
	}

	@Override
	protected void buildModel(Map<String, Object> model) {
		model.put("entries", getEntries());
	}
}
