package com.dalvinia.datamodel.metrics.collection;

/**
 * Something a {@link VUSampler} takes samples from.
 */
public interface EngineSampleSource {

	/**
	 * Publishes the metrics collected since the last call as one sample per metric set.
	 *
	 * @param time elapsed time in ms since the test start
	 */
	EngineSampleList extractSamples(long time);
}
