package com.dalvinia.datamodel.metrics.operation;

/**
 * How urgently a scheduled metric save is carried out by the {@link MetricStorageService}.
 */
public enum SaveSchedulingPriority {
	/** Saved into the stored test result, in the order scheduled. */
	DEEP_SAVE
}
