package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.realbrowsers.model.steps.Step;

import java.util.Collections;
import java.util.List;

/**
 * The metrics of one step of a browser testcase. Either a step is given, or only a name for a step
 * that has no step object.
 */
public class StepMetricSetDefinition extends PageStepMetricSetDefinition {

	public StepMetricSetDefinition(int set_id, Step step, String step_name) {
		super(set_id);
		_step = step;
		if (step_name != null)
			setName(step_name);
		else if (step != null)
			setName(step.getDescription());
	}

	/** The step, or null for a step known only by name. */
	public Step getStep() {
		return _step;
	}

	@Override
	public List<MetricSetDefinition> getSubsets() {
		return Collections.emptyList();
	}

	private final Step _step;

	private static final long serialVersionUID = 1L;
}
