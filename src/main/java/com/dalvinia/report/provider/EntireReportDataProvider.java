package com.dalvinia.report.provider;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.ReportResource;
import com.dalvinia.report.builder.ReportResourceManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values shared by every page of a report: texts, links, flags, the header and footer
 * templates and the files (images, style sheets, templates) the pages use.
 */
public class EntireReportDataProvider implements DataProvider {

	public EntireReportDataProvider(CompoundReport report, ReportResourceManager resources) {
		_report = report;
		_resources = resources;
	}

	public CompoundReport getReport() {
		return _report;
	}

	public void setParent(DataProvider parent) {
		_parent = parent;
	}

	public DataProvider getParent() {
		return _parent;
	}

	@Override
	public synchronized Object get(String name) {
		if (_values.containsKey(name))
			return _values.get(name);
		return _parent == null ? null : _parent.get(name);
	}

	/** All values held here (not those of the parent). */
	public synchronized Map<String, Object> getValues() {
		return Collections.unmodifiableMap(new LinkedHashMap<String, Object>(_values));
	}

	public synchronized void addString(String name, String value) {
		_values.put(name, value);
	}

	/** Adds a link (an address) under the name. */
	public synchronized void addLink(String name, String url) {
		_values.put(name, url);
	}

	public synchronized void addBoolean(String name, boolean value) {
		_values.put(name, Boolean.valueOf(value));
	}

	public synchronized void setHeaderTemplate(String template) {
		_header_template = template;
	}

	public synchronized String getHeaderTemplate() {
		return _header_template;
	}

	public synchronized void setFooterTemplate(String template) {
		_footer_template = template;
	}

	public synchronized String getFooterTemplate() {
		return _footer_template;
	}

	/**
	 * Registers a file of the report resources (for example "report.css") with the report, so it is
	 * written next to the pages, and makes its address available under its name.
	 */
	public void registerFileResource(String name) {
		ReportResource resource = _resources.getResource(name);
		if (resource == null) {
			resource = new FileResource(_report, name);
			_resources.registerResource(resource);
		}
		synchronized (this) {
			_values.put(name, resource.getUrl());
		}
	}

	private final CompoundReport _report;
	private final ReportResourceManager _resources;
	private DataProvider _parent;
	private String _header_template;
	private String _footer_template;
	private final Map<String, Object> _values = new LinkedHashMap<String, Object>();
}
