package com.dalvinia.datamodel.metrics.collection;

/**
 * Collects the metrics of one metric set while a test runs. Updates are counted until
 * {@link #extractSample(long)} publishes them as one sample and starts a new interval.
 * <p>
 * A child accumulator of the same kind may be attached; it receives every update as well, but
 * keeps its own intervals (used to feed live displays next to the recorded test data).
 */
public interface MetricAccumulator {

	/**
	 * Publishes the values collected since the last extraction and starts a new interval.
	 *
	 * @param time elapsed time of the sample in milliseconds since the test start
	 */
	SampleIdWrapper extractSample(long time);

	MetricAccumulator getChild();

	void setChild(MetricAccumulator child);

	/** Sets the wall clock time (ms) the test started at. */
	void setTestStartTime(long time);
}
