package com.dalvinia.datamodel.metrics.collection;

/**
 * Receives the sample lists a {@link VUSampler} takes.
 */
public interface VUSampleCache {
	void cacheSamples(EngineSampleList samples);
}
