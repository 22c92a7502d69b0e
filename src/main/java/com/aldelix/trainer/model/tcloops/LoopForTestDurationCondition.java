/*
 * A stateless singleton that allows every further loop, so users keep looping until the test is
 * stopped.
 */
package com.aldelix.trainer.model.tcloops;

import java.io.ObjectStreamException;

/**
 * The loop runs until the test ends.
 */
public final class LoopForTestDurationCondition implements LoopExitCondition
{
	public static final LoopForTestDurationCondition INSTANCE = new LoopForTestDurationCondition();

	private LoopForTestDurationCondition()
	{
	}

	@Override
	public boolean mayStartLoop(int completed_loops)
	{
		return true;
	}

	@Override
	public boolean isSelfTerminating()
	{
		return false;
	}

	/**
	 * Deserializing returns the shared instance, so a loaded profile never holds a second copy.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		return INSTANCE;
	}

	@Override
	public String toString()
	{
		return "for the test duration";
	}

	private static final long serialVersionUID = 1L;
}
