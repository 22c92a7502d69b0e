package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects changes to a step tree, to be applied together as one modification. A builder is made
 * for one target step (the root for {@link SteppedTestcase#newModificationBuilder()}); find() gives
 * the builder of a step below it. Applying the modification gives a new tree: steps that are not
 * changed, and groups with no changes below them, are kept as the same objects.
 */
public class SteppedTestcaseModificationBuilder implements Modification<Step> {

	/**
	 * @param target the step that this builder changes
	 */
	public SteppedTestcaseModificationBuilder(Step target) {
		_target = target;
	}

	/**
	 * Applies the modification to root and returns the new tree.
	 */
	public static Step modify(Modification<Step> modification, Step root) {
		return modification.modify(root);
	}

	/**
	 * @return the builder for the given step, which is the target or one of its descendants. Asking
	 * 		twice for the same step gives the same builder.
	 * @throws IllegalArgumentException if the step is not under the target
	 */
	public SteppedTestcaseModificationBuilder find(ToStepID step) {
		StepID id = step.toStepID();
		if (id.equals(_target.toStepID())) return this;
		SteppedTestcaseModificationBuilder builder = _found.get(id);
		if (builder == null) {
			Step found = _target.getStep(id);
			if (found == null) {
				throw new IllegalArgumentException("Step " + id + " is not part of " + _target.getDescription());
			}
			builder = new SteppedTestcaseModificationBuilder(found);
			_found.put(id, builder);
		}
		return builder;
	}

	/**
	 * Adds a change to the target step itself. It receives the step (with the changes to its
	 * children already made) and returns the step to put in its place.
	 */
	public SteppedTestcaseModificationBuilder modify(Modification<Step> modification) {
		_step_modifications.add(modification);
		return this;
	}

	/**
	 * Adds a change to the list of child steps of the target, which must be a CompoundStep.
	 */
	public SteppedTestcaseModificationBuilder modifyStructure(Modification<List<Step>> modification) {
		_structure_modifications.add(modification);
		return this;
	}

	/**
	 * Applies the collected changes to step, which must be (a version of) the target.
	 */
	@Override
	public Step modify(Step step) {
		Step result = step;
		if (!_found.isEmpty()) {
			result = modifyDescendants(result);
		}
		if (!_structure_modifications.isEmpty()) {
			List<Step> children = new ArrayList<Step>(result.getChildSteps());
			for (Modification<List<Step>> modification : _structure_modifications) {
				children = modification.modify(children);
			}
			result = withChildSteps(result, children);
		}
		for (Modification<Step> modification : _step_modifications) {
			result = modification.modify(result);
		}
		return result;
	}

	private Step modifyDescendants(Step step) {
		List<Step> children = step.getChildSteps();
		List<Step> new_children = new ArrayList<Step>(children.size());
		boolean changed = false;
		for (Step child : children) {
			Step new_child = modifyDescendants(child);
			SteppedTestcaseModificationBuilder builder = _found.get(child.toStepID());
			if (builder != null) {
				new_child = builder.modify(new_child);
			}
			if (new_child != child) changed = true;
			new_children.add(new_child);
		}
		if (!changed) return step;
		return withChildSteps(step, new_children);
	}

	private static Step withChildSteps(Step step, List<Step> children) {
		if (step instanceof CompoundStep) {
			return ((CompoundStep)step).withChildSteps(children);
		}
		if (!children.isEmpty()) {
			throw new IllegalArgumentException("Only a group of steps can hold child steps: " + step.getDescription());
		}
		return step;
	}

	private final Step _target;
	private final Map<StepID, SteppedTestcaseModificationBuilder> _found = new HashMap<StepID, SteppedTestcaseModificationBuilder>();
	private final List<Modification<Step>> _step_modifications = new ArrayList<Modification<Step>>();
	private final List<Modification<List<Step>>> _structure_modifications = new ArrayList<Modification<List<Step>>>();
}
