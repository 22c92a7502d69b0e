/*
 * Holds an ordered list of child sections and passes the shared data provider setup and the saving
 * and restoring of state on to each child, so a whole section tree is handled through its top
 * section. Lookup by id searches the tree depth first.
 */
package com.dalvinia.report.builder;

import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.util.PropertyMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A section made of other sections.
 */
public class CompoundSection extends ReportSection {

	protected CompoundSection(CompoundSection parent, String id, String template_name) {
		super(parent, id, template_name);
	}

	public void addSection(ReportSection section) {
		_sections.add(section);
		// The root section is told of each added section only when this section already has a
		// root; otherwise nothing is announced.
		RootSection root = getRootSection();
		if (root != null)
			root.sectionAdded(section);
	}

	public List<ReportSection> getSectionList() {
		return Collections.unmodifiableList(_sections);
	}

	/** Finds the section with the id here or in a nested section; null if there is none. */
	public ReportSection getSectionByName(String name) {
		for (ReportSection section : _sections) {
			// A child's own id is checked before its nested sections, so with duplicate ids the
			// first match in list order wins.
			if (section.getId().equals(name))
				return section;
			if (section instanceof CompoundSection) {
				ReportSection found = ((CompoundSection) section).getSectionByName(name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Override
	public void initializeSharedDataProvider(EntireReportDataProvider provider) {
		for (ReportSection section : _sections)
			section.initializeSharedDataProvider(provider);
	}

	@Override
	public void saveState(PropertyMap properties) {
		// This section's own state goes in before its children's, all into one property map;
		// restoreState reads in the same order.
		super.saveState(properties);
		for (ReportSection section : _sections)
			section.saveState(properties);
	}

	@Override
	public void restoreState(PropertyMap properties) {
		super.restoreState(properties);
		for (ReportSection section : _sections)
			section.restoreState(properties);
	}

	private final List<ReportSection> _sections = new ArrayList<ReportSection>();
}
