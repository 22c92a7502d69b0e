package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.WebDriver;

/**
 * Base of the browser actions, with helpers for the driver and for data sources.
 */
public abstract class BaseBrowserAction implements BrowserAction {

	@Override
	public abstract void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException;

	/**
	 * Adds nothing: by default an action uses no data sources.
	 */
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
	}

	/**
	 * Replaces nothing: by default an action uses no data sources.
	 */
	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {
	}

	/**
	 * @return the driver of the virtual user's browser, started if needed
	 */
	protected static WebDriver getDriver(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		return execution_context.getBrowserInstance().getDriver();
	}

	/**
	 * Adds source to sources unless it is null.
	 */
	@SuppressWarnings("unchecked")
	public static void addDatasource(Collection<DataSource<RealBrowser>> sources, DataSource source) {
		if (source != null) sources.add(source);
	}

	/**
	 * @return the replacement for source that the context gives, source itself if there is none,
	 * 		null for null
	 */
	public static DataSource replaceDatasource(DataSource source, DataSourceReplacementContext references) {
		if (source == null) return null;
		return source.replaceReferences(references);
	}

	/**
	 * @return the data source as shown in step descriptions, "?" for null
	 */
	protected static String describe(DataSource source) {
		return source == null ? "?" : String.valueOf(source);
	}

	private static final long serialVersionUID = 1L;
}
