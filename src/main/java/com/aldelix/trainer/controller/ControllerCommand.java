/*
 * Wraps the load-test controller as a Runnable whose run calls its execute, so a test can be
 * queued as a command; a null controller fails construction.
 */
package com.aldelix.trainer.controller;

/**
 * Runs a load test on the controller's command thread.
 */
public class ControllerCommand implements Runnable
{
	public ControllerCommand(LoadtestController controller)
	{
		if (controller == null)
			throw new NullPointerException("controller");
		_controller = controller;
	}

	@Override
	public void run()
	{
		_controller.execute();
	}

	@Override
	public String toString()
	{
		return "run load test";
	}

	private final LoadtestController _controller;
}
