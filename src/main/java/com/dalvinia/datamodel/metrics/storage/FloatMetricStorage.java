/*
 * Converts numeric metric values to Float before they are stored. Null, values that are already
 * Float and non-numeric objects pass through unchanged, getValueClass reports Float, and
 * readResolve keeps one shared instance.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * Stores metric values as {@link Float}; other numbers are converted.
 */
public class FloatMetricStorage implements MetricStorage {

	public static final FloatMetricStorage INSTANCE = new FloatMetricStorage();

	private FloatMetricStorage() {
	}

	@Override
	public Object store(Object value) {
		if (value == null || value instanceof Float)
			return value;
		// A Double outside the float range becomes infinity through floatValue.
		if (value instanceof Number) {
			Number number = (Number) value;
			return number.floatValue();
		}
		return value;
	}

	@Override
	public Class<?> getValueClass() {
		return Float.class;
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
