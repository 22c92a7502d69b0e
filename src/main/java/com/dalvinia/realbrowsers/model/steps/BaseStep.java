package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.datamodel.goals.PageDurationGoal;

import java.util.HashSet;
import java.util.Set;

/**
 * The state that every kind of step shares: its id, description, breakpoint, metrics flag,
 * duration goal and the recorded event it came from.
 */
public abstract class BaseStep implements Step, Cloneable {

	/**
	 * A new step with a new id.
	 */
	protected BaseStep() {
		_id = new StepID();
	}

	/**
	 * A new step (with a new id) made to follow previous: it takes over the duration goal of
	 * previous, since neighbouring steps usually belong to the same page. previous may be null.
	 */
	protected BaseStep(Step previous) {
		_id = new StepID();
		if (previous != null) {
			_duration_goal = previous.getDurationGoal();
		}
	}

	/**
	 * Gives a new id to every step under root (root included) whose id is missing or already used
	 * by a step met earlier in depth-first order. Steps that are not BaseSteps are left alone.
	 */
	public static void repairInvalidIds(Step root) {
		repairInvalidIds(root, new HashSet<StepID>());
	}

	private static void repairInvalidIds(Step step, Set<StepID> seen) {
		if (step == null) return;
		if (step instanceof BaseStep) {
			BaseStep base_step = (BaseStep)step;
			if (base_step._id == null || seen.contains(base_step._id)) {
				base_step._id = new StepID();
			}
		}
		seen.add(step.toStepID());
		for (Step child : step.getChildSteps()) {
			repairInvalidIds(child, seen);
		}
	}

	@Override
	public StepID toStepID() {
		return _id;
	}

	@Override
	public Step toStep() {
		return this;
	}

	@Override
	public Step getStep(ToStepID id) {
		if (id == null) return null;
		StepID step_id = id.toStepID();
		if (_id != null && _id.equals(step_id)) return this;
		for (Step child : getChildSteps()) {
			Step found = child.getStep(step_id);
			if (found != null) return found;
		}
		return null;
	}

	@Override
	public boolean contains(ToStepID id) {
		return getStep(id) != null;
	}

	@Override
	public boolean isBreakpoint() {
		return _breakpoint;
	}

	@Override
	public void setBreakpoint(boolean breakpoint) {
		_breakpoint = breakpoint;
	}

	@Override
	public String getDescription() {
		if (_custom_description != null) return _custom_description;
		return getDefaultDescription();
	}

	/**
	 * @return the description used when no custom description is set
	 */
	protected abstract String getDefaultDescription();

	@Override
	public void setCustomDescription(String description) {
		_custom_description = description;
	}

	@Override
	public boolean isMetricsEnabled() {
		return _metrics_enabled;
	}

	@Override
	public void setMetricsEnabled(boolean enabled) {
		_metrics_enabled = enabled;
	}

	@Override
	public PageDurationGoal getDurationGoal() {
		return _duration_goal;
	}

	@Override
	public void setDurationGoal(PageDurationGoal goal) {
		_duration_goal = goal;
	}

	@Override
	public void setRecordedEventId(String event_id) {
		_recorded_event_id = event_id;
	}

	/**
	 * A shallow copy: same id and settings, shared action and children.
	 */
	protected BaseStep copy() {
		try {
			return (BaseStep)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getDescription();
	}

	private StepID _id;
	private String _custom_description;
	private boolean _breakpoint = false;
	private boolean _metrics_enabled = false;
	private PageDurationGoal _duration_goal;
	private String _recorded_event_id;

	private static final long serialVersionUID = 1L;
}
