package com.dalvinia.datamodel.goals;

/**
 * The longest time a page (or browser step) may take, in milliseconds.
 */
public class PageDurationGoal extends DurationGoal {

	public PageDurationGoal(int max_duration_ms) {
		super(max_duration_ms);
	}

	private static final long serialVersionUID = 1L;
}
