/*
 * Keeps a user count for each engine and testcase in a grid with one row per engine and one column
 * per testcase. Readers and writers of single cells and sums lock the map itself, while the merge
 * of another map goes cell by cell through the overridable single-cell add.
 */
package com.aldelix.trainer.server.distributions;

import java.util.ArrayList;
import java.util.List;

/**
 * Numbers of users per engine and testcase.
 */
public class UserDistributionMap
{
	public UserDistributionMap(int engines, int cases)
	{
		if (engines < 0 || cases < 0)
			throw new IllegalArgumentException(engines + "x" + cases);
		_users = new int[engines][cases];
	}

	public int getNumEngines()
	{
		return _users.length;
	}

	public int getNumCases()
	{
		// With zero engines there is no row to measure, so a map built as 0x3 reports 0 testcases.
		return _users.length == 0 ? 0 : _users[0].length;
	}

	public synchronized int getUsers(EngineIndex engine, TestcaseIndex testcase)
	{
		return _users[engine.index][testcase.index];
	}

	/**
	 * Adds users (a negative number removes them).
	 */
	public synchronized void addUsers(int users, EngineIndex engine, TestcaseIndex testcase)
	{
		// No check keeps counts non-negative, so removing more users than a cell holds leaves a
		// negative count.
		_users[engine.index][testcase.index] += users;
	}

	/**
	 * Adds the users of another map of the same size.
	 */
	public void addUsers(UserDistributionMap other)
	{
		if (other.getNumEngines() != getNumEngines() || other.getNumCases() != getNumCases())
			throw new IllegalArgumentException("maps differ in size");
		for (int e = 0; e < getNumEngines(); e++)
			for (int t = 0; t < getNumCases(); t++)
			{
				int users = other.getUsers(new EngineIndex(e), new TestcaseIndex(t));
				// Each nonzero cell goes through the single-cell add, so a subclass override, such
				// as the one that uses up engine capacity, sees every merged user.
				if (users != 0)
					addUsers(users, new EngineIndex(e), new TestcaseIndex(t));
			}
	}

	public synchronized int getTotalUsers()
	{
		int total = 0;
		for (int[] engine : _users)
			for (int users : engine)
				total += users;
		return total;
	}

	public synchronized int getTestcaseUsers(TestcaseIndex testcase)
	{
		int total = 0;
		for (int[] engine : _users)
			total += engine[testcase.index];
		return total;
	}

	public List<TestcaseIndex> getTestcaseIndices()
	{
		List<TestcaseIndex> indices = new ArrayList<TestcaseIndex>(getNumCases());
		for (int t = 0; t < getNumCases(); t++)
			indices.add(new TestcaseIndex(t));
		return indices;
	}

	/**
	 * One line per engine, with the users of each testcase.
	 */
	@Override
	public synchronized String toString()
	{
		StringBuilder builder = new StringBuilder();
		for (int e = 0; e < _users.length; e++)
		{
			builder.append("engine ").append(e).append(':');
			for (int users : _users[e])
				builder.append(' ').append(users);
			builder.append("\r\n");
		}
		return builder.toString();
	}

	private final int[][] _users;
}
