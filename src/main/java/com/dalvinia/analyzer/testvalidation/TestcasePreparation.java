package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.extractor.AbstractCookieProcessor;
import com.dalvinia.net.http.extractor.CookieExtractor;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.net.http.validator.StatusCodeValidator;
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
	 * transactions get their ids, keep the cookies their responses set (as a browser does) and
	 * check that the server answers with the recorded status, and the dependencies between the
	 * transactions of each page (variables, cookies, redirects) are worked out.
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
				addPlaybackActors(http);
				new TestCaseEnumerator(http, new DependencyAnalyzer()).enumerate();
			}
		}
	}

	/**
	 * Prepares the HTTP testcases of a load profile on the engine that plays it, as a replay
	 * prepares its testcase: the playback actors are added and the dependencies worked out (the
	 * active extractors are not serialized, so this runs where the profile is played). Engines in
	 * one process share the profile, so it is prepared by one at a time.
	 */
	public static void prepareForLoadtest(LoadProfile profile)
	{
		synchronized (profile)
		{
			new DependencyAnalyzer()
			{
				public void testCase(HTTPTestCase testcase, int number)
				{
					addPlaybackActors(testcase);
					super.testCase(testcase, number);
				}
			}.enumerate(profile);
		}
	}

	/**
	 * Gives each transaction that has none a CookieExtractor, so the cookies its response sets
	 * reach the user's cookie jar, from which the Cookie headers of later requests are built, and
	 * a StatusCodeValidator.
	 */
	private static void addPlaybackActors(HTTPTestCase testcase)
	{
		for (WebPage page : testcase.getWebPages())
			for (int i = 0; i < page.getCompositeSize(); i++)
			{
				HttpTransaction txn = page.getTransaction(i);
				TransactionProcessorList processors = txn.getPostProcessors();
				boolean found = false;
				for (int p = 0; p < processors.size() && !found; p++)
					found = processors.get(p) instanceof AbstractCookieProcessor;
				if (!found)
					processors.addProcessor(new CookieExtractor());
				HttpValidatorList validators = txn.getValidators();
				found = false;
				for (int v = 0; v < validators.size() && !found; v++)
					found = validators.get(v) instanceof StatusCodeValidator;
				if (!found)
					validators.addValidator(new StatusCodeValidator());
			}
	}
}
