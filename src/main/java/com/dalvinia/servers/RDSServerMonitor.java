package com.dalvinia.servers;

import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

/*
 * ServerMonitor for an RDS DB instance, created by
 * {@link RDSServerMonitorConfiguration}. It gathers no samples itself; every
 * lifecycle hook is a no-op.
 */
class RDSServerMonitor extends ServerMonitor
{
	/**
	 * The configuration has already called ensureInitialized for its account before building this.
	 * The constructor does nothing else.
	 */
	RDSServerMonitor(RDSServerMonitorConfiguration config)
	{
		super(config);
	}

	@Override
	protected void updateMetricDefinitions(LiveMetricService live_metric_service)
	{
	}

	@Override
	protected void pauseSampleCollection(MonitorPauseController pause_controller) { }

	@Override
	protected void resumeSampleCollection() { }

	@Override
	protected void startTest() { }

	@Override
	protected void stopTest() { }

	@Override
	protected void saveLastSample(Long adjusted_elapsed_time) { }

	@Override
	public boolean isReadyToStartTest()
	{
		// There is nothing to prime, so a test start is never held back by this monitor.
		return(true);
	}
}
