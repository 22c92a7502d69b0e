package com.dalvinia.datamodel.goals;

/**
 * The longest time a transaction may take, in milliseconds.
 */
public class TransactionDurationGoal extends DurationGoal {

	public TransactionDurationGoal(int max_duration_ms) {
		super(max_duration_ms);
	}

	private static final long serialVersionUID = 1L;
}
