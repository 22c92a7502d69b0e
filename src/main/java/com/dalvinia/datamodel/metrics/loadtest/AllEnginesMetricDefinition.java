package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the metric definitions of all load engines of a test.
 */
public class AllEnginesMetricDefinition extends CompositeMetricSetDefinition {

	public AllEnginesMetricDefinition(int set_id) {
		super(set_id);
	}

	/** Returns the live list of engine definitions. */
	public List<EngineMetricSetDefinition> getEngineList() {
		return _engines;
	}

	public synchronized void addEngineDefinition(EngineMetricSetDefinition def) {
		_engines.add(def);
	}

	public synchronized boolean removeEngineDefinition(EngineMetricSetDefinition def) {
		return _engines.remove(def);
	}

	@Override
	public List<EngineMetricSetDefinition> getSubsets() {
		return _engines;
	}

	private final ArrayList<EngineMetricSetDefinition> _engines = new ArrayList<EngineMetricSetDefinition>();

	private static final long serialVersionUID = 1L;
}
