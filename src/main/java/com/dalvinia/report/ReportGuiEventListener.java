package com.dalvinia.report;

/**
 * Told by a report about changes the user interface showing it must follow.
 */
public interface ReportGuiEventListener {

	/** The report's content changed and should be shown again. */
	void reportChanged(Report2 report);
}
