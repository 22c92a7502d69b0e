/*
 * Holds one row of metric values in a fixed-size array indexed by column; reads outside the range
 * give null, while setMetric needs a valid index.
 */
package com.dalvinia.datamodel.metrics;

import java.util.Arrays;

/**
 * A sample holding a fixed number of metric values.
 */
public class Sample implements ISample {

	public Sample(int number_metrics) {
		_values = new Object[number_metrics];
	}

	@Override
	public Object getMetric(int index) {
		if (index < 0 || index >= _values.length)
			return null;
		return _values[index];
	}

	@Override
	public void setMetric(int index, Object value) {
		_values[index] = value;
	}

	@Override
	public void setOptionalMetric(int index, Object value) {
		// Out-of-range writes are dropped, so a column index of -1 from findDefinitionIndex writes
		// nothing.
		if (index >= 0 && index < _values.length)
			_values[index] = value;
	}

	@Override
	public int getNumberMetrics() {
		return _values.length;
	}

	@Override
	public String toString() {
		return Arrays.toString(_values);
	}

	private final Object[] _values;

	private static final long serialVersionUID = 1L;
}
