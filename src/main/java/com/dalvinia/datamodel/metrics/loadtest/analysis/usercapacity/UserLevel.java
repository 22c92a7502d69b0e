package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import java.io.Serializable;

/**
 * A number of concurrent users, or a range of them (both bounds included), that results are
 * grouped by.
 */
public class UserLevel implements Serializable, Comparable<UserLevel> {

	public UserLevel(int users) {
		this(users, users);
	}

	public UserLevel(int minimum, int maximum) {
		_minimum = Math.min(minimum, maximum);
		_maximum = Math.max(minimum, maximum);
	}

	public boolean isRange() {
		return _minimum != _maximum;
	}

	public int getMinimum() {
		return _minimum;
	}

	public int getMaximum() {
		return _maximum;
	}

	/** The number of users; for a range its upper bound. */
	public Number getValue() {
		return _maximum;
	}

	/** Whether the number of users falls into this level. */
	public boolean contains(int users) {
		return users >= _minimum && users <= _maximum;
	}

	@Override
	public int compareTo(UserLevel other) {
		if (_minimum != other._minimum)
			return Integer.compare(_minimum, other._minimum);
		return Integer.compare(_maximum, other._maximum);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UserLevel))
			return false;
		UserLevel other = (UserLevel) obj;
		return other._minimum == _minimum && other._maximum == _maximum;
	}

	@Override
	public int hashCode() {
		return _minimum * 31 + _maximum;
	}

	@Override
	public String toString() {
		if (isRange())
			return _minimum + "-" + _maximum;
		return Integer.toString(_maximum);
	}

	private final int _minimum;
	private final int _maximum;

	private static final long serialVersionUID = 1L;
}
