package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;

/**
 * The metrics of one page of an HTTP testcase or one step of a browser testcase.
 */
public abstract class PageStepMetricSetDefinition extends CompositeMetricSetDefinition {

	protected PageStepMetricSetDefinition(int set_id) {
		super(set_id);
	}

	private static final long serialVersionUID = 1L;
}
