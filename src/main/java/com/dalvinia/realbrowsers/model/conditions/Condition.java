package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

/**
 * Something that is true or false of the page in the browser, checked by a verify step.
 * toString() gives the description shown for the step.
 */
public interface Condition extends Serializable {

	/**
	 * @return true if the condition holds for the page now
	 * @throws TestcaseFailure if it cannot be checked
	 */
	boolean isSatisfied(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure;

	/**
	 * Adds the data sources the condition uses.
	 */
	void getDatasources(Collection<DataSource<RealBrowser>> sources);

	/**
	 * Replaces the data sources the condition uses, as the context says.
	 */
	void replaceDatasources(DataSourceReplacementContext references);
}
