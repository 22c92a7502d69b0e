package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * Turns a metric value into display text.
 */
public abstract class MetricRenderer implements Serializable {

	/** Plain rendering: whole numbers with grouping, other numbers with up to two decimals. */
	public static final MetricRenderer DEFAULT = new MetricRenderer() {
		@Override
		public String render(Object value) {
			if (value == null)
				return "";
			if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
				return NumberFormat.getIntegerInstance().format(((Number) value).longValue());
			if (value instanceof Number) {
				double d = ((Number) value).doubleValue();
				if (d == Math.rint(d) && !Double.isInfinite(d))
					return NumberFormat.getIntegerInstance().format((long) d);
				NumberFormat format = NumberFormat.getNumberInstance();
				format.setMaximumFractionDigits(2);
				return format.format(d);
			}
			return value.toString();
		}

		private static final long serialVersionUID = 1L;
	};

	/** Returns the text for the value; a null value gives an empty string. */
	public abstract String render(Object value);

	private static final long serialVersionUID = 1L;
}
