package com.dalvinia.datamodel.goals;

import java.io.Serializable;

/**
 * A performance goal that measured results are checked against.
 */
public abstract class PerformanceGoal implements Serializable {

	/** Whether a goal is set; the "no goal" goals answer false. */
	public boolean isDefined() {
		return true;
	}

	private static final long serialVersionUID = 1L;
}
