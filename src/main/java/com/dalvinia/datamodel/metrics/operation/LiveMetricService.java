package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Supplies live metric data for display: the result whose definitions describe the data, the
 * metric sets that live samples are collected in, which sets are subscribed and how often they
 * are sampled. One service is active at a time.
 */
public abstract class LiveMetricService {

	protected LiveMetricService() {
	}

	/**
	 * Returns the active service. When none was activated, an idle configurable service is created
	 * and activated.
	 */
	public static synchronized LiveMetricService getActiveInstance() {
		if (_active == null)
			_active = ConfigurableLiveService.createConfigurableService();
		return _active;
	}

	/** Makes the service the active one. */
	public static synchronized void setActiveInstance(LiveMetricService service) {
		_active = service;
	}

	/** The result the live data belongs to. */
	public abstract LoadtestResult getTest();

	/** The metric sets live samples are collected in. */
	public MetricSetMap getLiveSetMap() {
		return _live_sets;
	}

	/** The ids of the metric sets live data is requested for. */
	public synchronized Collection<Integer> getSubscribedSetIds() {
		return new LinkedHashSet<Integer>(_subscribed);
	}

	/** How often live samples are taken. */
	public synchronized Duration getSamplePeriod() {
		return _sample_period;
	}

	public synchronized void setSamplePeriod(Duration period) {
		_sample_period = period;
	}

	private static LiveMetricService _active;

	private final MetricSetMap _live_sets = new MetricSetMap();
	private final Set<Integer> _subscribed = new LinkedHashSet<Integer>();
	private Duration _sample_period = new Duration(2, Duration.Unit.SECONDS);
}
