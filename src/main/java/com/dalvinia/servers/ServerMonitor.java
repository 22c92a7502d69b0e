package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.util.List;

/**
 * Collects the metrics of one monitored server while its configuration is enabled and monitors are running (during
 * tests). The server's metrics are described by a {@link ServerMetricDefinition} in the test of the active live
 * service; live samples go into that service's live sets.
 */
public abstract class ServerMonitor
{
	protected ServerMonitor(ServerMonitorConfiguration configuration)
	{
		_configuration = configuration;
	}

	/**
	 * Called by the manager when the monitor stops: removes the server's definitions from the live service (a
	 * test's result keeps them).
	 *
	 * @return The set ID of the removed definitions, or -1 if there were none.
	 */
	protected int disable()
	{
		synchronized(getModelModificationLock())
		{
			ServerMetricDefinition definitions = _definitions;
			LiveMetricService service = _definitions_service;
			_definitions = null;
			_definitions_service = null;
			if(definitions == null)
				return -1;
			service.getLiveSetMap().removeSets(definitions);
			// A test keeps the definitions of the servers it monitored.
			if(service instanceof ConfigurableLiveService)
				service.getTest().getDefinition().getServerDefinition().removeServerDefinition(definitions);
			return definitions.getSetId();
		}
	}

	/**
	 * Describes the server's metrics in the live service's test.
	 */
	protected abstract void updateMetricDefinitions(LiveMetricService service);

	/**
	 * Replaces the server's definitions in the live service's test by new ones for the given metrics.
	 *
	 * @param service       The live service.
	 * @param metrics       The metrics collected.
	 * @param sample_set_id The ID under which the server delivers samples of these metrics.
	 */
	protected void updateMetricDefinitions(LiveMetricService service, List<MetricDefinition> metrics, int sample_set_id)
	{
		synchronized(getModelModificationLock())
		{
			LoadtestResultDefinition testdef = service.getTest().getDefinition();
			ServerMetricDefinition old = _definitions;
			LiveMetricService old_service = _definitions_service;
			if(old != null)
			{
				old_service.getLiveSetMap().removeSets(old);
				// A test keeps the definitions it had; only the live view and a replaced set are dropped.
				if(old_service == service || old_service instanceof ConfigurableLiveService)
					old_service.getTest().getDefinition().getServerDefinition().removeServerDefinition(old);
			}
			ServerMetricDefinition definitions = new ServerMetricDefinition(testdef.getNextSetID(), getHostName(), _configuration.getServerMonitorType());
			for(MetricDefinition metric : metrics)
				definitions.addDefinition(metric);
			testdef.getServerDefinition().addServerDefinition(definitions);
			service.getLiveSetMap().prepareSets(definitions);
			_definitions = definitions;
			_definitions_service = service;
			_expected_sample_id = sample_set_id;
		}
	}

	/**
	 * @return The lock guarding the metric model.
	 */
	protected Object getModelModificationLock()
	{
		return MetricStorageService.getModificationLock();
	}

	/**
	 * Holds sample collection until the pause controller is released.
	 */
	protected abstract void pauseSampleCollection(MonitorPauseController pauser);

	protected abstract void resumeSampleCollection();

	/**
	 * Prepares the server for the test of the manager; errors of the new test are reported afresh.
	 */
	protected void prepareForTest(ServerTestManager stm)
	{
		synchronized(this)
		{
			_error_streak = 0;
		}
	}

	protected abstract void startTest();

	protected abstract void stopTest();

	/**
	 * @return True once the server's metrics are described.
	 */
	public boolean isReadyToStartTest()
	{
		synchronized(getModelModificationLock())
		{
			return _definitions != null;
		}
	}

	/**
	 * Keeps the last sample taken, at the adjusted elapsed time, when the test ends.
	 */
	protected abstract void saveLastSample(Long adjusted_elapsed_time);

	/**
	 * Records a collection failure.
	 *
	 * @return True if the failure should be reported: the first of a run of failures.
	 */
	protected boolean handleError(Exception ex)
	{
		String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
		setLastError(message);
		boolean report;
		synchronized(this)
		{
			report = _error_streak++ == 0;
		}
		if(report)
			Debug.log.out("ServerMonitor - error monitoring " + getHostName(), ex);
		return report;
	}

	/**
	 * @return The server's current definitions, or null.
	 */
	protected ServerMetricDefinition getCurrentDefinitions()
	{
		synchronized(getModelModificationLock())
		{
			return _definitions;
		}
	}

	/**
	 * @return The ID under which the server is expected to deliver its samples.
	 */
	protected int getExpectedSampleId()
	{
		synchronized(getModelModificationLock())
		{
			return _expected_sample_id;
		}
	}

	/**
	 * Records the ID the server delivers samples under after a test start, which restarts the elapsed time of its
	 * samples.
	 *
	 * @param id_before The ID expected when the start was requested.
	 * @param id_after  The ID the server reported when the start took effect.
	 */
	protected void elapsedTimeBaseReset(int id_before, int id_after)
	{
		if(id_before != id_after)
			Debug.log.out("ServerMonitor - samples of " + getHostName() + " changed from set " + id_before + " to " + id_after + " as the test started");
		synchronized(getModelModificationLock())
		{
			_expected_sample_id = id_after;
		}
	}

	public String getHostName()
	{
		return _configuration.getHost();
	}

	/**
	 * Stores a live sample delivered under the expected ID in the live service.
	 */
	protected void receivedSample(ISample sample, int sample_id)
	{
		if(sample == null)
			return;
		synchronized(getModelModificationLock())
		{
			if(sample_id != _expected_sample_id || _definitions == null)
				return;
			_definitions_service.getLiveSetMap().addSample(_definitions.getSetId(), sample);
		}
		synchronized(this)
		{
			_error_streak = 0;
		}
	}

	protected synchronized void setLastError(String error)
	{
		_last_error = error;
	}

	/**
	 * @return The last collection error, or null.
	 */
	public synchronized String getLastError()
	{
		return _last_error;
	}

	/**
	 * The manager running the monitor; set when the monitor is enabled.
	 */
	protected ServerMonitorManager _manager;
	protected final ServerMonitorConfiguration _configuration;

	private ServerMetricDefinition _definitions = null;
	private LiveMetricService _definitions_service = null;
	private int _expected_sample_id = -1;
	private int _error_streak = 0;
	private String _last_error = null;
}
