package com.dalvinia.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the reports created in this session and gives each an id.
 */
public final class ReportManager {

	private ReportManager() {
	}

	public static synchronized ReportManager getInstance() {
		if (INSTANCE == null)
			INSTANCE = new ReportManager();
		return INSTANCE;
	}

	/** Registers the report and gives it the next id. */
	public synchronized void register(Report2 report) {
		report.setId(_next_id++);
		_reports.add(report);
	}

	public synchronized void unregister(Report2 report) {
		_reports.remove(report);
	}

	/** Returns the report with the id, or null. */
	public synchronized Report2 getReport(int id) {
		for (Report2 report : _reports) {
			if (report.getId() == id)
				return report;
		}
		return null;
	}

	private static ReportManager INSTANCE;

	private final List<Report2> _reports = new ArrayList<Report2>();
	private int _next_id = 1;
}
