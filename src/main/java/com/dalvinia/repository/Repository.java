/*
 * Declares what a repository offers for each kind of item it stores: lookup by name, listing,
 * adding and removing of HTTP testcases and their replays, browser testcases, datasets, load
 * profiles and load test results. It also declares the repository's file path, saving, closing and
 * write state, and listeners for item changes.
 */
package com.dalvinia.repository;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.io.IOException;
import java.util.List;

/**
 * A store of testcases, datasets, load profiles and load test results, kept in a file.
 */
public interface Repository
{
	// testcases
	List<HTTPTestCase> getTestcaseList();

	HTTPTestCase getTestCase(String name);

	/**
	 * Takes the general ITestcase type, while getTestCase and getTestcaseList return HTTPTestCase.
	 */
	void addTestcase(ITestcase testcase);

	void removeTestcase(ITestcase testcase);

	void addReplay(HTTPTestCaseReplay replay);

	void removeReplay(HTTPTestCaseReplay replay);

	// browser testcases
	BrowserTestcase getBrowserTestcase(String name);

	List<SteppedTestcase> getBrowserTestcaseList();

	void addBrowserTestcase(SteppedTestcase testcase);

	void removeBrowserTestcase(SteppedTestcase testcase);

	// datasets
	List<DataSet> getDatasetList();

	DataSet getDataset(String name);

	void addDataset(DataSet dataset);

	void removeDataset(DataSet dataset);

	// load profiles
	LoadProfile getLoadtest(String name);

	/**
	 * Lists the same LoadProfile type that getLoadtest looks up by name and addProfile takes.
	 */
	List<LoadProfile> getProfileList();

	void addProfile(LoadProfile profile);

	void removeProfile(LoadProfile profile);

	// load test results
	LoadtestResult getTestResult(String name);

	List<LoadtestResult> getTestResultList();

	void addLoadtestResult(LoadtestResult result);

	void removeLoadtestResult(LoadtestResult result);

	// storage
	String getFilePath();

	String getShortName();

	/**
	 * Declared to throw IOException, so callers must handle a failed write.
	 */
	void save() throws IOException;

	void close();

	boolean isWriteEnabled();

	// events
	void addRepositoryListener(RepositoryListener listener);

	void removeRepositoryListener(RepositoryListener listener);
}
