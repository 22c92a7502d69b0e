package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;

/**
 * A command that visits every page and transaction of a testcase; subclasses act on the parts
 * they override.
 */
public abstract class TestcaseTraversalCommand extends TestCaseEnumerationAdapter
{
	protected TestcaseTraversalCommand(String name, HTTPTestCase testcase)
	{
		if (testcase == null)
			throw new NullPointerException("testcase");
		_name = name;
		_testcase = testcase;
	}

	/**
	 * Visits the testcase.
	 */
	public void execute()
	{
		synchronized (_testcase.getModificationLock())
		{
			new TestCaseEnumerator(_testcase, this).enumerate();
		}
	}

	/**
	 * Tests whether the effects of the command can be undone with {@link #doUndo()}.
	 */
	public abstract boolean isUndoable();

	public abstract void doUndo();

	public String getName()
	{
		return _name;
	}

	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;
	private final HTTPTestCase _testcase;
}
