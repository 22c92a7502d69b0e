package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.recording.RealBrowserRecording;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;
import java.util.List;

/**
 * A testcase that is played back in a real browser.
 */
public interface BrowserTestcase extends ITestcase {

	/**
	 * @return the top-level steps, in execution order
	 */
	List<Step> getChildSteps();

	/**
	 * Adds the data sources used by the steps.
	 */
	void getDatasources(Collection<DataSource<RealBrowser>> sources);

	void replaceDatasources(DataSourceReplacementContext replacement_context);

	/**
	 * @return true if a virtual user closes its browser and starts a new one for each repeat
	 */
	boolean isUseNewBrowserForEachRepeat();

	void setUseNewBrowserForEachRepeat(boolean use_new);

	/**
	 * @return the browser events the testcase was recorded from, or null
	 */
	RealBrowserRecording getRecording();

	void setRecording(RealBrowserRecording recording);
}
