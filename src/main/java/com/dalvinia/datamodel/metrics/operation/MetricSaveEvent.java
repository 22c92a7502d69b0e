package com.dalvinia.datamodel.metrics.operation;

/**
 * A change to stored metric data, carried out by the {@link MetricStorageService} thread while it
 * holds the modification lock.
 */
public abstract class MetricSaveEvent {

	protected MetricSaveEvent(SaveSchedulingPriority priority) {
		_priority = priority;
	}

	public SaveSchedulingPriority getPriority() {
		return _priority;
	}

	/** Carries out the change. */
	protected abstract void save();

	private final SaveSchedulingPriority _priority;
}
