package com.dalvinia.realbrowsers.model.steps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for trees of steps.
 */
public class Steps {

	private Steps() {
	}

	/**
	 * A tree is valid when no step in it is null and every step has an id that no other step in the
	 * tree uses.
	 */
	public static boolean validate(Step root) {
		return validate(root, new HashSet<StepID>());
	}

	private static boolean validate(Step step, Set<StepID> seen) {
		if (step == null) return false;
		StepID id = step.toStepID();
		if (id == null || !seen.add(id)) return false;
		for (Step child : step.getChildSteps()) {
			if (!validate(child, seen)) return false;
		}
		return true;
	}

	/**
	 * @return the steps that the given objects stand for, in the same order
	 */
	public static List<Step> toSteps(Collection<? extends ToStep> to_steps) {
		List<Step> steps = new ArrayList<Step>(to_steps.size());
		for (ToStep to_step : to_steps) {
			steps.add(to_step.toStep());
		}
		return steps;
	}

	/**
	 * @return every step below root (root not included), depth first, each parent before its
	 * 		children
	 */
	public static List<Step> getAllDescendants(Step root) {
		List<Step> descendants = new ArrayList<Step>();
		addDescendants(root, descendants);
		return descendants;
	}

	private static void addDescendants(Step step, List<Step> descendants) {
		for (Step child : step.getChildSteps()) {
			descendants.add(child);
			addDescendants(child, descendants);
		}
	}
}
