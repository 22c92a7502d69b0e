package com.dalvinia.datamodel.goals;

/**
 * Stands for "no failure rate goal": every rate meets it.
 */
public class NoFailureRateGoal extends FailureRateGoal {

	public NoFailureRateGoal() {
		super(1.0f);
	}

	@Override
	public boolean isDefined() {
		return false;
	}

	@Override
	public boolean isMet(double rate) {
		return true;
	}

	@Override
	public String toString() {
		return "none";
	}

	private static final long serialVersionUID = 1L;
}
