package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;

/**
 * Walks the visible pages and transactions of a testcase and reports them to an adapter.
 */
public class TestCaseEnumerator
{
	public TestCaseEnumerator(HTTPTestCase testcase, TestCaseEnumerationAdapter adapter)
	{
		this(testcase, 0, adapter);
	}

	/**
	 * @param number the number reported for the testcase (its position in a load profile)
	 */
	public TestCaseEnumerator(HTTPTestCase testcase, int number, TestCaseEnumerationAdapter adapter)
	{
		_testcase = testcase;
		_number = number;
		_adapter = adapter;
	}

	public void enumerate()
	{
		_adapter.testCase(_testcase, _number);
		int pagenum = 0;
		for (WebPage page : _testcase.getWebPages())
		{
			_adapter.webPage(page, pagenum++);
			for (int i = 0; i < page.getCompositeSize(); i++)
				_adapter.transaction(page.getTransaction(i), i);
			_adapter.webPageCompleted(page);
		}
		_adapter.testCaseCompleted(_testcase);
	}

	private final HTTPTestCase _testcase;
	private final int _number;
	private final TestCaseEnumerationAdapter _adapter;
}
