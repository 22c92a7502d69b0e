/*
 * Keeps the definitions of monitored servers in one list that serves both as this composite set's
 * subsets and as a list callers can change directly; adding skips a definition already equal to
 * one in the list.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the metric definitions of all monitored servers.
 */
public class AllServersMetricDefinition extends CompositeMetricSetDefinition {

	public AllServersMetricDefinition(int set_id) {
		super(set_id);
	}

	/** Returns the live list of server definitions. */
	public List<ServerMetricDefinition> getServerMetricDefinitions() {
		// Callers adding through this list bypass the duplicate check of addServerDefinition.
		return _servers;
	}

	public void addServerDefinition(ServerMetricDefinition def) {
		if (!_servers.contains(def))
			_servers.add(def);
	}

	public boolean removeServerDefinition(ServerMetricDefinition def) {
		// Returns false when no equal definition was in the list.
		return _servers.remove(def);
	}

	@Override
	public List<ServerMetricDefinition> getSubsets() {
		return _servers;
	}

	private final ArrayList<ServerMetricDefinition> _servers = new ArrayList<ServerMetricDefinition>();

	private static final long serialVersionUID = 1L;
}
