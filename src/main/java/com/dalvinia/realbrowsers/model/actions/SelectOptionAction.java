/*
 * A browser step that resolves the option text from a data source and waits for the SELECT element
 * to be clickable. It then picks the option whose visible text equals the trimmed value. A missing
 * option becomes a TestcaseFailure naming the text and the locator. The text source is listed and
 * replaced through getDatasources and replaceDatasources.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.support.ui.Select;

/**
 * Selects the option with the given visible text in a SELECT element.
 */
public class SelectOptionAction extends ElementAction {

	public SelectOptionAction() {
	}

	public SelectOptionAction(ElementLocator locator, FixedValueSource option_text) {
		super(locator);
		_option_text = option_text;
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		String option_text = execution_context.getValueAsString(_option_text);
		// A null value is treated as empty, so the step looks for an option with empty visible
		// text instead of throwing a NullPointerException.
		if (option_text == null) option_text = "";
		Select select = new Select(waitForClickableElement(execution_context));
		try {
			// Matching uses the trimmed value, so " Red " selects the option shown as "Red". The
			// failure message below keeps the untrimmed text.
			select.selectByVisibleText(option_text.trim());
		} catch (NoSuchElementException e) {
			// Selenium's NoSuchElementException is kept as the cause of the test failure.
			throw new TestcaseFailure(TextFactory.getText("SelectOptionAction.no_option", option_text, describeLocator()), e);
		}
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		addDatasource(sources, _option_text);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {
		_option_text = replaceDatasource(_option_text, references);
	}

	@Override
	public String toString() {
		return TextFactory.getText("SelectOptionAction.description", describe(_option_text), describeLocator());
	}

	private DataSource _option_text;

	private static final long serialVersionUID = 1L;
}
