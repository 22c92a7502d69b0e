package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

/**
 * Something a browser testcase step does in the browser. toString() gives the description shown
 * for the step.
 */
public interface BrowserAction extends Serializable {

	/**
	 * Does the action in the browser of the execution context.
	 *
	 * @throws TestcaseFailure if the action could not be done
	 * @throws InterruptedException if the virtual user was interrupted (paused or stopped)
	 */
	void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException;

	/**
	 * Adds the data sources the action uses.
	 */
	void getDatasources(Collection<DataSource<RealBrowser>> sources);

	/**
	 * Replaces the data sources the action uses, as the context says.
	 */
	void replaceDatasources(DataSourceReplacementContext references);
}
