package com.dalvinia.datamodel.metrics;

import java.util.Arrays;

/**
 * A sample holding a fixed number of metric values.
 */
public class Sample implements ISample {

	public Sample(int number_metrics) {
		_values = new Object[number_metrics];
	}

	/** Creates a copy of the given sample. */
	public Sample(ISample sample) {
		_values = new Object[sample.getNumberMetrics()];
		for (int i = 0; i < _values.length; i++)
			_values[i] = sample.getMetric(i);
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
