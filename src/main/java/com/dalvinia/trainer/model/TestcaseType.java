package com.dalvinia.trainer.model;

import java.io.Serializable;

/**
 * The kind of testcase an engine is set up to play: HTTP testcases or real-browser testcases.
 * Types are named by an id (as written in engine images and launch recipes).
 */
public final class TestcaseType implements Serializable
{
	public static final TestcaseType HTTP = new TestcaseType("http");
	public static final TestcaseType REAL_BROWSER = new TestcaseType("realbrowser");

	/**
	 * A type with the given id (ids are compared without regard to case).
	 */
	public TestcaseType(String id)
	{
		if (id == null || id.trim().isEmpty())
			throw new IllegalArgumentException("testcase type id is empty");
		_id = id.trim().toLowerCase();
	}

	public String getId()
	{
		return _id;
	}

	/**
	 * Returns the known type with the id.
	 *
	 * @throws IllegalArgumentException if the id names no known type
	 */
	public static TestcaseType getTypeById(String id)
	{
		for (TestcaseType type : getDefaultTypes())
			if (type._id.equalsIgnoreCase(id == null ? "" : id.trim()))
				return type;
		throw new IllegalArgumentException("unknown testcase type: " + id);
	}

	/**
	 * Returns the types engines are normally set up for.
	 */
	public static TestcaseType[] getDefaultTypes()
	{
		return new TestcaseType[] { HTTP, REAL_BROWSER };
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof TestcaseType && ((TestcaseType) o)._id.equals(_id);
	}

	@Override
	public int hashCode()
	{
		return _id.hashCode();
	}

	@Override
	public String toString()
	{
		return _id;
	}

	private final String _id;
	private static final long serialVersionUID = 1L;
}
