/*
 * Turns a metric value into display text: nothing for null, the format for numbers, toString
 * otherwise.
 */
package com.dalvinia.datamodel.metrics;

import java.text.NumberFormat;

/**
 * Renders numeric values through a NumberFormat.
 */
public class TextFormatRenderer extends MetricRenderer {

	public TextFormatRenderer(NumberFormat format) {
		_format = format;
	}

	@Override
	public String render(Object value) {
		if (value == null)
			return "";
		if (value instanceof Number) {
			// NumberFormat is not thread-safe, so callers sharing one format take turns on it.
			synchronized (_format) {
				return _format.format(value);
			}
		}
		return value.toString();
	}

	private final NumberFormat _format;

	private static final long serialVersionUID = 1L;
}
