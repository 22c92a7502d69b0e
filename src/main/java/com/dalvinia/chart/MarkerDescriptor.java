/*
 * Stores the label, value, color, label flag and axis number of one marker, all fixed at
 * construction; the class computes nothing.
 */
package com.dalvinia.chart;

import java.awt.Color;

/**
 * A horizontal marker line on a value axis, for example a goal.
 */
public class MarkerDescriptor {

	/**
	 * No argument is checked: a null label or color and any axis number are kept as given.
	 */
	public MarkerDescriptor(String label, float value, Color color, boolean show_label, int axis) {
		_label = label;
		_value = value;
		_color = color;
		_show_label = show_label;
		_axis = axis;
	}

	public String getLabel() {
		return _label;
	}

	public float getValue() {
		return _value;
	}

	public Color getColor() {
		return _color;
	}

	public boolean isShowLabel() {
		return _show_label;
	}

	public int getAxis() {
		return _axis;
	}

	private final String _label;
	private final float _value;
	private final Color _color;
	private final boolean _show_label;
	private final int _axis;
}
