package com.dalvinia.datamodel.goals;

/**
 * A goal on how long something may take: the duration must not exceed the maximum (ms).
 */
public class DurationGoal extends PerformanceGoal {

	public DurationGoal(int max_duration_ms) {
		_max_duration = max_duration_ms;
	}

	/** The maximum duration in milliseconds. */
	public int getMaxDuration() {
		return _max_duration;
	}

	/** Whether a duration (ms) meets the goal. */
	public boolean isMet(double duration_ms) {
		return duration_ms <= _max_duration;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		return ((DurationGoal) obj)._max_duration == _max_duration;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ _max_duration;
	}

	@Override
	public String toString() {
		return _max_duration + " ms";
	}

	private final int _max_duration;

	private static final long serialVersionUID = 1L;
}
