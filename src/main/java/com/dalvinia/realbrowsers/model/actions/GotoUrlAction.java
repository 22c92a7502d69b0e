/*
 * A browser step that reads its URL from a data source at run time and loads the trimmed value
 * through the context's WebDriver. A null or blank value fails the step with a TestcaseFailure.
 * getDatasources lists the URL source and replaceDatasources swaps it, so the run reads whatever
 * source the last replacement left in _url.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/**
 * Loads a URL in the browser and waits until the page has loaded.
 */
public class GotoUrlAction extends BaseBrowserAction {

	public GotoUrlAction() {
	}

	public GotoUrlAction(String url) {
		// A plain string is wrapped in a fixed-value source with a user-initiated context, so it
		// is listed and replaced through the same data source calls.
		this(new FixedValueSource<RealBrowser>(DataSourceInitializer.createUserInitiatedContext(), url));
	}

	public GotoUrlAction(FixedValueSource url) {
		_url = url;
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		String url = execution_context.getValueAsString(_url);
		// Blank means only whitespace: "  " trims to length 0 and fails the step before the driver
		// is asked to load anything.
		if (url == null || url.trim().length() == 0) {
			throw new TestcaseFailure(TextFactory.getText("GotoUrlAction.no_url"));
		}
		getDriver(execution_context).get(url.trim());
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		addDatasource(sources, _url);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {
		_url = replaceDatasource(_url, references);
	}

	@Override
	public String toString() {
		return TextFactory.getText("GotoUrlAction.description", describe(_url));
	}

	private DataSource _url;

	private static final long serialVersionUID = 1L;
}
