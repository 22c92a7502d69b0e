package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;

import java.text.NumberFormat;

/**
 * Renders numbers with a fixed number of decimal places.
 */
public class DecimalRenderer extends MetricRenderer {

	public static final DecimalRenderer INSTANCE_1PLACE = new DecimalRenderer(1);
	public static final DecimalRenderer INSTANCE_2PLACES = new DecimalRenderer(2);

	private DecimalRenderer(int places) {
		_places = places;
	}

	@Override
	public String render(Object value) {
		return render(value, _places, "");
	}

	/**
	 * Renders a number with the given number of decimal places, followed by the suffix; a value
	 * that is not a number is rendered as its text.
	 */
	static String render(Object value, int places, String suffix) {
		if (value == null)
			return "";
		if (!(value instanceof Number))
			return value.toString();
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMinimumFractionDigits(places);
		format.setMaximumFractionDigits(places);
		return format.format(((Number) value).doubleValue()) + suffix;
	}

	private Object readResolve() {
		return _places == 1 ? INSTANCE_1PLACE : INSTANCE_2PLACES;
	}

	private final int _places;

	private static final long serialVersionUID = 1L;
}
