package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.util.ResourceMetadata;

import java.io.Serializable;

/**
 * What load profiles, replays, results and the repository need from any kind of testcase (HTTP or
 * browser).
 */
public interface ITestcase extends Serializable {

	String getName();

	void setName(String name);

	ResourceMetadata getMetadata();

	Object deepClone() throws CloneNotSupportedException;

	/**
	 * @return the number of pages (HTTP) or top-level steps (browser)
	 */
	int getNumberPages();

	/**
	 * @return the number of pages or steps that collect metrics in a load test
	 */
	int getNumberStats();

	/**
	 * Called on the profile's copy of the testcase before a test runs.
	 */
	void prepareForTest();

	/**
	 * @return true if some data source of the testcase was made by the given author (an author
	 * 		object or an author class)
	 */
	boolean hasDataSourceAuthor(Object author);

	/**
	 * @return the expected duration of one run of the testcase, in milliseconds
	 */
	long estimateDuration(double speed, double original_speed, ThinkTimeGenerator generator);

	boolean lastReplayIsSuccessful();

	/** @deprecated Pro content is legacy */
	@Deprecated
	boolean scanForProContent();

	/** @deprecated Pro content is legacy */
	@Deprecated
	boolean getProContentSupport();

	/**
	 * @return the duration goal that applies to the given page or step
	 */
	PageDurationGoal getDurationGoal(Object element);

	PageDurationGoal getDefaultDurationGoal();

	void setDefaultDurationGoal(PageDurationGoal goal);
}
