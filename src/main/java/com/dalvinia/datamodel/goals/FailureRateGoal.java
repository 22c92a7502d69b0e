package com.dalvinia.datamodel.goals;

/**
 * The highest acceptable failure rate, as a ratio (0.05 is 5%).
 */
public class FailureRateGoal extends PerformanceGoal {

	public FailureRateGoal(float max_rate) {
		_max_rate = max_rate;
	}

	public float getMaxRate() {
		return _max_rate;
	}

	/** Whether a failure rate (ratio) meets the goal. */
	public boolean isMet(double rate) {
		return rate <= _max_rate;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || obj.getClass() != getClass())
			return false;
		return Float.compare(((FailureRateGoal) obj)._max_rate, _max_rate) == 0;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ Float.floatToIntBits(_max_rate);
	}

	@Override
	public String toString() {
		return (_max_rate * 100f) + "%";
	}

	private final float _max_rate;

	private static final long serialVersionUID = 1L;
}
