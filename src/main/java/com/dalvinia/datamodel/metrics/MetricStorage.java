package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * Describes the type a metric's values are stored as.
 */
public interface MetricStorage extends Serializable {

	/** Converts a value to the stored type; null stays null. */
	Object store(Object value);

	/** The class of the stored values. */
	Class<?> getValueClass();
}
