package com.dalvinia.datamodel.metrics;

/**
 * Notified when a sample is added to a metric set.
 */
public interface MetricSetListener {
	void sampleAdded(IMetricSet metrics, ISample sample);
}
