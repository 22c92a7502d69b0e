/*
 * Converts numeric metric values to Long before they are stored. Null, values that are already
 * Long and non-numeric objects pass through unchanged, getValueClass reports Long, and readResolve
 * keeps one shared instance.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * Stores metric values as {@link Long}; other numbers are converted.
 */
public class LongMetricStorage implements MetricStorage {

	public static final LongMetricStorage INSTANCE = new LongMetricStorage();

	private LongMetricStorage() {
	}

	@Override
	public Object store(Object value) {
		if (value == null || value instanceof Long)
			return value;
		// longValue drops any fraction, so 7.8 is stored as 7.
		if (value instanceof Number) {
			Number number = (Number) value;
			return number.longValue();
		}
		return value;
	}

	@Override
	public Class<?> getValueClass() {
		return Long.class;
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
