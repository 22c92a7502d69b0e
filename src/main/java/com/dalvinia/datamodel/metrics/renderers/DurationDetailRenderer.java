/*
 * Formats a DurationDetail as its count of durations followed by the shortest and longest of them,
 * each in DurationRenderer's m:ss.SSS form. Null gives an empty string, and other objects give
 * their own text.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.collection.DurationDetail;

/**
 * Renders a duration detail as the number of durations it holds and their range.
 */
public class DurationDetailRenderer extends MetricRenderer {

	public static final DurationDetailRenderer INSTANCE = new DurationDetailRenderer();

	private DurationDetailRenderer() {
	}

	@Override
	public String render(Object value) {
		if (value == null)
			return "";
		if (!(value instanceof DurationDetail))
			return value.toString();
		DurationDetail detail = (DurationDetail) value;
		int n = detail.getNumberDurations();
		// An empty detail renders as just "0", because otherwise the min and max seeds would print
		// as the long extremes.
		if (n == 0)
			return "0";
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			min = Math.min(min, detail.getDuration(i));
			max = Math.max(max, detail.getDuration(i));
		}
		// For example, durations of 1500 and 62000 ms give "2 (0:01.500 - 1:02.000)".
		return n + " (" + DurationRenderer.INSTANCE_SHORT_MILLIS.render(min) + " - "
				+ DurationRenderer.INSTANCE_SHORT_MILLIS.render(max) + ")";
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
