/*
 * Formats a millisecond count, rounded to a whole millisecond, as m:ss.SSS, or as h:mm:ss.SSS from
 * one hour on. Null gives an empty string and non-numbers give their text, and readResolve keeps
 * the single shared instance after deserialization.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;

/**
 * Renders a duration in milliseconds as minutes:seconds.milliseconds (m:ss.SSS), with hours in
 * front when the duration reaches one hour.
 */
public class DurationRenderer extends MetricRenderer {

	public static final DurationRenderer INSTANCE_SHORT_MILLIS = new DurationRenderer();

	private DurationRenderer() {
	}

	@Override
	public String render(Object value) {
		if (value == null)
			return "";
		if (!(value instanceof Number))
			return value.toString();
		long millis = Math.round(((Number) value).doubleValue());
		// The sign is removed before splitting so that every field is non-negative, then put back
		// as a leading minus; for example, -61500 gives "-1:01.500".
		boolean negative = millis < 0;
		millis = Math.abs(millis);
		long hours = millis / 3600000;
		long minutes = (millis / 60000) % 60;
		long seconds = (millis / 1000) % 60;
		long ms = millis % 1000;
		String text;
		if (hours > 0)
			text = String.format("%d:%02d:%02d.%03d", hours, minutes, seconds, ms);
		else
			text = String.format("%d:%02d.%03d", minutes, seconds, ms);
		return negative ? "-" + text : text;
	}

	private Object readResolve() {
		return INSTANCE_SHORT_MILLIS;
	}

	private static final long serialVersionUID = 1L;
}
