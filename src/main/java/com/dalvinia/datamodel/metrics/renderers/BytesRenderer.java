package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;

import java.text.NumberFormat;

/**
 * Renders an amount of bytes with a binary unit: B, KB, MB, GB or TB.
 */
public class BytesRenderer extends MetricRenderer {

	public static final BytesRenderer INSTANCE = new BytesRenderer();

	private BytesRenderer() {
	}

	@Override
	public String render(Object value) {
		if (value == null)
			return "";
		if (!(value instanceof Number))
			return value.toString();
		return format(((Number) value).doubleValue(), 1024, UNITS);
	}

	/** Formats the amount with the largest unit that keeps it at 1 or above. */
	static String format(double amount, double step, String[] units) {
		int unit = 0;
		double scaled = amount;
		while (Math.abs(scaled) >= step && unit < units.length - 1) {
			scaled /= step;
			unit++;
		}
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(unit == 0 ? 0 : 1);
		format.setMinimumFractionDigits(unit == 0 ? 0 : 1);
		return format.format(scaled) + " " + units[unit];
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	private static final long serialVersionUID = 1L;
}
