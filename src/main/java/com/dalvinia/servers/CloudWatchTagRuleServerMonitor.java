package com.dalvinia.servers;

import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

/*
 * Active monitor for a CloudWatch tag-rule. It gathers no samples and defines
 * no metrics; every lifecycle hook is a no-op.
 *
 * {@link #isReadyToStartTest()} returns true so the engine doesn't wait on us.
 */
class CloudWatchTagRuleServerMonitor extends ServerMonitor
{
	/**
	 * The configuration has already called ensureInitialized for its account before building this,
	 * so construction does no AWS work.
	 */
	CloudWatchTagRuleServerMonitor(CloudWatchTagRuleServerMonitorConfiguration config)
	{
		super(config);
	}

	@Override
	protected void updateMetricDefinitions(LiveMetricService live_metric_service)
	{
	}

	@Override
	protected void pauseSampleCollection(MonitorPauseController pause_controller)
	{
	}

	@Override
	protected void resumeSampleCollection()
	{
	}

	@Override
	protected void startTest()
	{
	}

	@Override
	protected void stopTest()
	{
	}

	@Override
	protected void saveLastSample(Long adjusted_elapsed_time)
	{
	}

	@Override
	public boolean isReadyToStartTest()
	{
		// There is nothing to prime, so a test start is never held back by this monitor.
		return(true);
	}
}
