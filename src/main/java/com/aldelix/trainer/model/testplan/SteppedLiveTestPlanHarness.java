package com.aldelix.trainer.model.testplan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries out a stepped test plan: when the time into the test reaches the start of a step, the
 * users of the step are added over its ramp time.
 */
public class SteppedLiveTestPlanHarness implements ILiveTestPlan
{
	public SteppedLiveTestPlanHarness(ISteppedTestPlanFactory factory)
	{
		_steps = factory.createSteps();
	}

	@Override
	public synchronized void performTestActions(ITestPlanBridge bridge)
	{
		long now = bridge.getTimeIntoTest();
		while (_next_step < _steps.size() && _steps.get(_next_step).getStartTime() <= now)
		{
			TestPlanStep step = _steps.get(_next_step++);
			// A step that is already over when it is reached (a late call) gets no ramp.
			long ramp = Math.max(0, step.getStartTime() + step.getRampTime() - now);
			if (step.getUsers() > bridge.getCommittedUsers())
				bridge.adjustUsers(step.getUsers(), ramp);
			for (StepListener listener : _listeners)
				listener.stepStarted(step);
		}
	}

	@Override
	public void endTestActions(ITestPlanBridge bridge)
	{
		// nothing to undo: the users are stopped by the controller
	}

	@Override
	public void addStepListener(StepListener listener)
	{
		_listeners.add(listener);
	}

	private final List<TestPlanStep> _steps;
	private int _next_step = 0;
	private final List<StepListener> _listeners = new CopyOnWriteArrayList<StepListener>();
}
