package com.dalvinia.analyzer.testvalidation;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

/**
 * Readies testcases for playback.
 */
public final class TestcasePreparation
{
	private TestcasePreparation()
	{
	}

	/**
	 * Checks that the testcase can be replayed and prepares it: for an HTTP testcase the
	 * transactions get their ids, and the dependencies between the transactions of each page
	 * (variables, cookies, redirects) are worked out.
	 *
	 * @throws ReplayValidationFailure if the testcase has nothing to replay
	 */
	public static void prepareForReplay(ITestcase testcase) throws ReplayValidationFailure
	{
		if (testcase == null)
			throw new ReplayValidationFailure(TextFactory.getText("TestcasePreparation.no_testcase"));
		if (testcase.getNumberPages() <= 0)
			throw new ReplayValidationFailure(TextFactory.getText("TestcasePreparation.empty_testcase", new Object[] { testcase.getName() }));
		testcase.prepareForTest();
		if (testcase instanceof HTTPTestCase)
		{
			HTTPTestCase http = (HTTPTestCase) testcase;
			synchronized (http.getModificationLock())
			{
				new TestCaseEnumerator(http, new DependencyAnalyzer()).enumerate();
			}
		}
	}
}
