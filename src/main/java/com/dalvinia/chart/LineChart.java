package com.dalvinia.chart;

import org.jfree.chart.axis.Axis;

import java.awt.Color;
import java.awt.Font;

/**
 * Shared look of the axes of line charts.
 */
public final class LineChart {

	private LineChart() {
	}

	/** Gives the axis the standard fonts and colors. */
	public static void setAxisAppearance(Axis axis) {
		if (axis == null)
			return;
		axis.setLabelFont(LABEL_FONT);
		axis.setLabelPaint(Color.DARK_GRAY);
		axis.setTickLabelFont(TICK_FONT);
		axis.setTickLabelPaint(Color.DARK_GRAY);
		axis.setAxisLinePaint(Color.GRAY);
		axis.setTickMarkPaint(Color.GRAY);
	}

	private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 12);
	private static final Font TICK_FONT = new Font("SansSerif", Font.PLAIN, 10);
}
