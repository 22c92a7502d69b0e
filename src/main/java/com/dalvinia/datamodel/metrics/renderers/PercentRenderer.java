package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;

/**
 * Renders a value that is already a percentage (0 to 100) with a percent sign, with no or with two
 * decimal places. Ratios are turned into percentages by the metric's scale before rendering.
 */
public class PercentRenderer extends MetricRenderer {

	public static final PercentRenderer INSTANCE = new PercentRenderer(0);
	public static final PercentRenderer INSTANCE_2PLACES = new PercentRenderer(2);

	private PercentRenderer(int places) {
		_places = places;
	}

	@Override
	public String render(Object value) {
		return DecimalRenderer.render(value, _places, "%");
	}

	private Object readResolve() {
		return _places == 0 ? INSTANCE : INSTANCE_2PLACES;
	}

	private final int _places;

	private static final long serialVersionUID = 1L;
}
