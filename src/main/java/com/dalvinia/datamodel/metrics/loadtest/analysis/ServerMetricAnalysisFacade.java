/*
 * Compares one metric across the servers of a test analysis. It keeps the servers whose definition
 * holds the metric and takes the highest of their per-server maxima. The server list is rebuilt on
 * every call.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.MetricDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * One server metric compared over all monitored servers that collected it.
 */
public class ServerMetricAnalysisFacade {

	public ServerMetricAnalysisFacade(LoadtestAnalysisFacade test, MetricDefinition metric) {
		_test = test;
		_metric = metric;
	}

	public MetricDefinition getMetric() {
		return _metric;
	}

	public String getName() {
		return _metric.getName();
	}

	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test;
	}

	/** The servers that collected the metric. */
	public List<ServerAnalysisFacade> getServers() {
		List<ServerAnalysisFacade> servers = new ArrayList<ServerAnalysisFacade>();
		for (ServerAnalysisFacade server : _test.getServers()) {
			if (server.getSetDefinition().hasMetric(_metric))
				servers.add(server);
		}
		return servers;
	}

	/** The highest value of the metric on any server. */
	public Number getMaximum() {
		Number max = null;
		for (ServerAnalysisFacade server : getServers()) {
			Number value = server.computeMetricMaximum(_metric);
			// A server with no numeric sample reports a maximum of 0 and still takes part, and
			// with no matching servers the result is 0. For example, maxima of 3 and 7.5 give 7.5.
			if (max == null || value.doubleValue() > max.doubleValue())
				max = value;
		}
		return max == null ? 0 : max;
	}

	public String renderMaximum() {
		return _metric.render(getMaximum());
	}

	private final LoadtestAnalysisFacade _test;
	private final MetricDefinition _metric;
}
