package com.dalvinia.datamodel.goals;

/**
 * Stands for "no transaction duration goal": every duration meets it.
 */
public class NoTransactionDurationGoal extends TransactionDurationGoal {

	public NoTransactionDurationGoal() {
		super(Integer.MAX_VALUE);
	}

	@Override
	public boolean isDefined() {
		return false;
	}

	@Override
	public boolean isMet(double duration_ms) {
		return true;
	}

	@Override
	public String toString() {
		return "none";
	}

	private static final long serialVersionUID = 1L;
}
