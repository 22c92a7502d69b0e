package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.List;

/**
 * An ordered list of samples, all laid out according to one metric set definition.
 */
public interface IMetricSet extends Serializable {

	/** Returns the samples in the order they were added. */
	List<ISample> getSampleList();

	int getNumberSamples();

	/** Returns the sample at the index, or null if there is none. */
	ISample getSample(int index);

	/** Returns the most recently added sample, or null if the set is empty. */
	ISample getLastSample();

	/** Appends a sample and notifies the listeners. */
	void addSample(ISample sample);

	void addMetricSetListener(MetricSetListener listener);

	void removeMetricSetListener(MetricSetListener listener);
}
