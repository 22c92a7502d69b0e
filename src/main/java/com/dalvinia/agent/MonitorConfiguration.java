package com.dalvinia.agent;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.monitoring.CounterDescriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a server monitoring agent collects: the counters of a host. The agent answers with the same configuration
 * completed by the metric definitions of the counters it can collect.
 */
public class MonitorConfiguration implements Serializable
{
	private static final long serialVersionUID = -4496108713233811545L;

	/**
	 * @param host The monitored host, as the controller names it.
	 */
	public MonitorConfiguration(String host)
	{
		_host = host;
	}

	public String getHost()
	{
		return _host;
	}

	/**
	 * @return The counters to collect; modifiable.
	 */
	public List<CounterDescriptor> getCounters()
	{
		return _counters;
	}

	/**
	 * @param suppress True to skip counters the host cannot give; false to refuse the configuration instead.
	 */
	public void suppressUnsupportedCounters(boolean suppress)
	{
		_suppress_unsupported = suppress;
	}

	/**
	 * @return The definitions of the metrics collected, set by the agent; null before.
	 */
	public MetricSetDefinition getDefinitions()
	{
		return _definitions;
	}

	private final String _host;
	private final ArrayList<CounterDescriptor> _counters = new ArrayList<CounterDescriptor>();
	private boolean _suppress_unsupported = false;
	private MetricSetDefinition _definitions = null;
}
