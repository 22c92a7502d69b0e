package com.dalvinia.chart;

import java.awt.Color;

/**
 * Color helpers.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** The HTML code of the color, for example "#ff0000" for red. */
	public static String getHtmlColorCode(Color color) {
		return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
	}
}
