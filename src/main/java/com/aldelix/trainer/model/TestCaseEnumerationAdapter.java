package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Receives the parts of a testcase from a {@link TestCaseEnumerator}, in playback order. All
 * methods do nothing; subclasses override those they need.
 */
public class TestCaseEnumerationAdapter
{
	public void testCase(HTTPTestCase testcase, int number)
	{
	}

	public void testCaseCompleted(HTTPTestCase testcase)
	{
	}

	public void webPage(WebPage page, int number)
	{
	}

	public void webPageCompleted(WebPage page)
	{
	}

	public void transaction(HttpTransaction txn, int number)
	{
	}
}
