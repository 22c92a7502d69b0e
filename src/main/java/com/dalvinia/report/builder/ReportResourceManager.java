package com.dalvinia.report.builder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The files of one report, looked up by name, and the folder the report is written to.
 */
public class ReportResourceManager {

	public ReportResourceManager() {
	}

	/** Returns the resource with the name, or null. */
	public synchronized ReportResource getResource(String name) {
		return _resources.get(name);
	}

	/** Returns the resource with the name, or null. */
	public ReportResource getResourceByName(String name) {
		return getResource(name);
	}

	/** Adds the resource; a resource with the same name is replaced. */
	public synchronized void registerResource(ReportResource resource) {
		_resources.put(resource.getName(), resource);
	}

	public synchronized List<ReportResource> getResources() {
		return new ArrayList<ReportResource>(_resources.values());
	}

	/** The folder the report is written to. */
	public synchronized File getBaseDirectory() {
		if (_base_directory == null)
			_base_directory = new File(System.getProperty("java.io.tmpdir"), "report");
		return _base_directory;
	}

	public synchronized void setBaseDirectory(File directory) {
		_base_directory = directory;
	}

	private final Map<String, ReportResource> _resources = new LinkedHashMap<String, ReportResource>();
	private File _base_directory;
}
