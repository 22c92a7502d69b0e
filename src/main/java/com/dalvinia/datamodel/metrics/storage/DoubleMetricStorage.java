/*
 * Converts numeric metric values to Double before they are stored. Null, values that are already
 * Double and non-numeric objects pass through unchanged, getValueClass reports Double, and
 * readResolve keeps one shared instance.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * Stores metric values as {@link Double}; other numbers are converted.
 */
public class DoubleMetricStorage implements MetricStorage {

	public static final DoubleMetricStorage INSTANCE = new DoubleMetricStorage();

	private DoubleMetricStorage() {
	}

	@Override
	public Object store(Object value) {
		if (value == null || value instanceof Double)
			return value;
		// Any Number subclass is converted through doubleValue; for example, an Integer 3 becomes
		// 3.0.
		if (value instanceof Number) {
			Number number = (Number) value;
			return number.doubleValue();
		}
		return value;
	}

	@Override
	public Class<?> getValueClass() {
		return Double.class;
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
