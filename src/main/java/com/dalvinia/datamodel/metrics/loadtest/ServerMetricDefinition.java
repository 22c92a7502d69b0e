package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.servers.ServerMonitorType;

/**
 * The metrics collected from one monitored server.
 */
public class ServerMetricDefinition extends MetricSetDefinition {

	public ServerMetricDefinition(int set_id, String name, ServerMonitorType type) {
		super(set_id);
		setName(name);
		_type = type;
	}

	/** How the server is monitored. */
	public ServerMonitorType serverMonitorType() {
		return _type;
	}

	public void setMergeCompleted(Boolean completed) {
		_merge_completed = completed;
	}

	/** The diagnostic log captured from the monitoring agent, or null. */
	public DataBlock getLogFile() {
		return _log_file;
	}

	public void setLogFile(DataBlock log) {
		_log_file = log;
	}

	private final ServerMonitorType _type;
	private Boolean _merge_completed = null;
	private DataBlock _log_file = null;

	private static final long serialVersionUID = 1L;
}
