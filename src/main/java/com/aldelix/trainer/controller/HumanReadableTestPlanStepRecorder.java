package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlan;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * Keeps the steps a test plan carries out in the test result, so they can be shown with it.
 */
public class HumanReadableTestPlanStepRecorder implements ILiveTestPlan.StepListener
{
	private HumanReadableTestPlanStepRecorder(LoadtestResult result)
	{
		_result = result;
	}

	/**
	 * Records every step the plan starts from now on in the result.
	 */
	public static HumanReadableTestPlanStepRecorder beginRecording(ILiveTestPlan plan, LoadtestResult result)
	{
		HumanReadableTestPlanStepRecorder recorder = new HumanReadableTestPlanStepRecorder(result);
		plan.addStepListener(recorder);
		return recorder;
	}

	@Override
	public void stepStarted(IHumanReadableTestPlanStep step)
	{
		_result.addCompletedTestPlanStep(step);
	}

	private final LoadtestResult _result;
}
