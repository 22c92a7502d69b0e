package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The test-wide summary metrics, with one nested definition per profile entry.
 */
public class TestSummaryMetricDefinition extends CompositeMetricSetDefinition {

	public TestSummaryMetricDefinition(int set_id) {
		super(set_id);
	}

	public TestSummaryMetricDefinition(int set_id, MetricSetDefinition def) {
		super(set_id, def);
	}

	/** Returns the live list of profile entry definitions. */
	public List<ProfileEntryMetricSetDefinition> getProfileEntryDefinitions() {
		return _entries;
	}

	@Override
	public List<ProfileEntryMetricSetDefinition> getSubsets() {
		return _entries;
	}

	private final ArrayList<ProfileEntryMetricSetDefinition> _entries = new ArrayList<ProfileEntryMetricSetDefinition>();

	private static final long serialVersionUID = 1L;
}
