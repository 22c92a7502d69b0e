/*
 * Formats milliseconds rounded to whole seconds as mm:ss, or as h:mm:ss from one hour on, with a
 * leading minus for negative values. readResolve keeps the single shared instance after
 * deserialization.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;

/**
 * Renders an elapsed time in milliseconds as h:mm:ss, or mm:ss below one hour.
 */
public class ElapsedTimeRenderer extends MetricRenderer {

	public static final ElapsedTimeRenderer INSTANCE = new ElapsedTimeRenderer();

	private ElapsedTimeRenderer() {
	}

	@Override
	public String render(Object value) {
		if (value == null)
			return "";
		if (!(value instanceof Number))
			return value.toString();
		// Rounding happens before splitting, so 59600 ms becomes 60 seconds and renders as
		// "01:00", while 3661000 ms gives "1:01:01".
		long total_seconds = Math.round(((Number) value).doubleValue() / 1000.0);
		boolean negative = total_seconds < 0;
		total_seconds = Math.abs(total_seconds);
		long hours = total_seconds / 3600;
		long minutes = (total_seconds / 60) % 60;
		long seconds = total_seconds % 60;
		String text;
		if (hours > 0)
			text = String.format("%d:%02d:%02d", hours, minutes, seconds);
		else
			text = String.format("%02d:%02d", minutes, seconds);
		return negative ? "-" + text : text;
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
