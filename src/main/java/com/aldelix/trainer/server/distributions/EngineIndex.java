package com.aldelix.trainer.server.distributions;

/**
 * Names an engine of the test (its position in the engine list).
 */
public final class EngineIndex
{
	public EngineIndex(int index)
	{
		if (index < 0)
			throw new IllegalArgumentException("index " + index);
		this.index = index;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof EngineIndex && (((EngineIndex) o).index == index);
	}

	@Override
	public int hashCode()
	{
		return index;
	}

	@Override
	public String toString()
	{
		return Integer.toString(index);
	}

	public final int index;
}
