package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.report.builder.CompoundReport;

/**
 * The context metric values are rendered in for a report.
 */
public class ReportContext {

	public ReportContext(CompoundReport report) {
		_report = report;
	}

	public CompoundReport getReport() {
		return _report;
	}

	/** Renders a value of the metric for the report. */
	public String render(MetricDefinition def, Object value) {
		return def.render(value);
	}

	private final CompoundReport _report;
}
