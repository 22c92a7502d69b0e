package com.aldelix.trainer.model;

import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Receives the HTTP testcases of a load profile, and their pages and transactions. A testcase
 * used by several entries is reported once.
 */
public class LoadProfileEnumerationAdapter extends TestCaseEnumerationAdapter
{
	public void loadProfile(LoadProfile profile)
	{
	}

	public void loadProfileCompleted(LoadProfile profile)
	{
	}

	/**
	 * Reports the profile and each of its HTTP testcases to this adapter.
	 */
	public void enumerate(LoadProfile profile)
	{
		loadProfile(profile);
		Map<ITestcase, Boolean> done = new IdentityHashMap<ITestcase, Boolean>();
		int number = 0;
		for (LoadProfileEntry entry : profile.getEntries())
		{
			ITestcase testcase = entry.getITestcase();
			if (testcase instanceof HTTPTestCase && done.put(testcase, Boolean.TRUE) == null)
				new TestCaseEnumerator((HTTPTestCase) testcase, number, this).enumerate();
			number++;
		}
		loadProfileCompleted(profile);
	}
}
