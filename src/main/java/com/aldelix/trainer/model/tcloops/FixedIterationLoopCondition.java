/*
 * Lets a virtual user start exactly the configured number of loops, then reports that the loop
 * ends on its own; two conditions are equal when their counts match.
 */
package com.aldelix.trainer.model.tcloops;

/**
 * The loop runs a fixed number of times.
 */
public class FixedIterationLoopCondition implements LoopExitCondition
{
	public FixedIterationLoopCondition(int iterations)
	{
		// Zero is allowed and permits no loop at all; negative counts are refused.
		if (iterations < 0)
			throw new IllegalArgumentException("iterations " + iterations);
		_iterations = iterations;
	}

	public int getLoopIterations()
	{
		return _iterations;
	}

	@Override
	public boolean mayStartLoop(int completed_loops)
	{
		// With 3 iterations, loops start after 0, 1 and 2 completed loops, but not after 3.
		return completed_loops < _iterations;
	}

	@Override
	public boolean isSelfTerminating()
	{
		return true;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof FixedIterationLoopCondition && ((FixedIterationLoopCondition) o)._iterations == _iterations;
	}

	@Override
	public int hashCode()
	{
		return _iterations;
	}

	@Override
	public String toString()
	{
		return _iterations + " iterations";
	}

	private final int _iterations;
	private static final long serialVersionUID = 1L;
}
