package com.aldelix.trainer.model.testplan;

/**
 * A test plan being carried out: it is asked regularly to act on the test.
 */
public interface ILiveTestPlan
{
	/**
	 * Told when the plan starts a step.
	 */
	interface StepListener
	{
		void stepStarted(IHumanReadableTestPlanStep step);
	}

	/**
	 * Called regularly while the test runs.
	 */
	void performTestActions(ITestPlanBridge bridge);

	/**
	 * Called once when the test ends.
	 */
	void endTestActions(ITestPlanBridge bridge);

	void addStepListener(StepListener listener);
}
