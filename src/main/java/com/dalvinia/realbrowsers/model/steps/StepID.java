package com.dalvinia.realbrowsers.model.steps;

import java.io.Serializable;
import java.util.UUID;

/**
 * The identity of a step. It stays the same when a step is copied or edited, so a step can be found
 * again in a modified testcase.
 */
public final class StepID implements ToStepID, Serializable {

	/**
	 * Creates a new, unique id.
	 */
	public StepID() {
		_id = UUID.randomUUID();
	}

	@Override
	public StepID toStepID() {
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof StepID)) return false;
		return _id.equals(((StepID)o)._id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	@Override
	public String toString() {
		return _id.toString();
	}

	private final UUID _id;

	private static final long serialVersionUID = 1L;
}
