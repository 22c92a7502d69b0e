package com.aldelix.trainer.server.distributions;

/**
 * Names a testcase of the test (the position of its load profile entry).
 */
public final class TestcaseIndex
{
	public TestcaseIndex(int index)
	{
		if (index < 0)
			throw new IllegalArgumentException("index " + index);
		this.index = index;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof TestcaseIndex && (((TestcaseIndex) o).index == index);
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
