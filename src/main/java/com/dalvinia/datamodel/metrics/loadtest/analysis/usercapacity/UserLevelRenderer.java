package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.MetricRenderer;

/**
 * Renders a user level as its number of users, or as "min-max" for a range.
 */
public class UserLevelRenderer extends MetricRenderer {

	public static final UserLevelRenderer INSTANCE = new UserLevelRenderer();

	private UserLevelRenderer() {
	}

	@Override
	public String render(Object value) {
		if (value == null)
			return "";
		if (value instanceof Number)
			return MetricRenderer.DEFAULT.render(value);
		return value.toString();
	}

	private Object readResolve() {
		return INSTANCE;
	}

	private static final long serialVersionUID = 1L;
}
