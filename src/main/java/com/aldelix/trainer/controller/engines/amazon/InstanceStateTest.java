package com.aldelix.trainer.controller.engines.amazon;

import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance.InstanceState;

/**
 * Classifies EC2 instance states.
 */
final class InstanceStateTest
{
	private InstanceStateTest()
	{
	}

	/**
	 * @return True for a state between the start of a launch and a running instance (PENDING, RUNNING, REBOOTING).
	 */
	static boolean isRunning(InstanceState state)
	{
		if(state == null)
			return false;
		switch(state)
		{
		case PENDING:
		case RUNNING:
		case REBOOTING:
			return true;
		default:
			return false;
		}
	}

	/**
	 * @return True for an instance that is being or has been terminated.
	 */
	static boolean isTerminated(InstanceState state)
	{
		if(state == null)
			return false;
		switch(state)
		{
		case SHUTTING_DOWN:
		case TERMINATING:
		case TERMINATED:
			return true;
		default:
			return false;
		}
	}
}
