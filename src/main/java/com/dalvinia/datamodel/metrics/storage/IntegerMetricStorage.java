/*
 * Converts numeric metric values to Integer before they are stored. Null, values that are already
 * Integer and non-numeric objects pass through unchanged, getValueClass reports Integer, and
 * readResolve keeps one shared instance.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * Stores metric values as {@link Integer}; other numbers are converted.
 */
public class IntegerMetricStorage implements MetricStorage {

	public static final IntegerMetricStorage INSTANCE = new IntegerMetricStorage();

	private IntegerMetricStorage() {
	}

	@Override
	public Object store(Object value) {
		if (value == null || value instanceof Integer)
			return value;
		// intValue truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
		if (value instanceof Number) {
			Number number = (Number) value;
			return number.intValue();
		}
		return value;
	}

	@Override
	public Class<?> getValueClass() {
		return Integer.class;
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
