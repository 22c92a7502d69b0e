package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * Stores metric values as they are given (lists, detail objects, counter values).
 */
public class ObjectMetricStorage implements MetricStorage {

	public static final ObjectMetricStorage INSTANCE = new ObjectMetricStorage();

	private ObjectMetricStorage() {
	}

	@Override
	public Object store(Object value) {
		return value;
	}

	@Override
	public Class<?> getValueClass() {
		return Object.class;
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
