package com.dalvinia.report.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An index of the topics of a report, each pointing at the sections that treat it.
 */
public class ReportIndex {

	public ReportIndex() {
	}

	/** Records that the section treats the topic. */
	public synchronized void addEntry(String topic, ReportSection section) {
		List<ReportSection> sections = _entries.get(topic);
		if (sections == null) {
			sections = new ArrayList<ReportSection>();
			_entries.put(topic, sections);
		}
		if (!sections.contains(section))
			sections.add(section);
	}

	/** The topics in the order they were first added. */
	public synchronized List<String> getTopics() {
		return new ArrayList<String>(_entries.keySet());
	}

	/** The sections that treat the topic. */
	public synchronized List<ReportSection> getSections(String topic) {
		List<ReportSection> sections = _entries.get(topic);
		if (sections == null)
			return Collections.emptyList();
		return new ArrayList<ReportSection>(sections);
	}

	private final Map<String, List<ReportSection>> _entries = new LinkedHashMap<String, List<ReportSection>>();
}
