/*
 * Puts a value into a form field: the value comes from a data source, is resolved on each run, and
 * is typed into the clickable element after the field is cleared. The text is held as a data
 * source, so the standard getDatasources and replaceDatasources hooks can list it or swap it.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.WebElement;

/**
 * Replaces the text of a form field (input or textarea) by typing the given text into it.
 */
public class EnterTextAction extends ElementAction {

	public EnterTextAction() {
	}

	public EnterTextAction(ElementLocator locator, String text) {
		super(locator);
		// The literal text is wrapped in a fixed-value source so it can later be replaced by
		// another data source, like any other source.
		_text = new FixedValueSource<RealBrowser>(DataSourceInitializer.createUserInitiatedContext(), text);
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		// The value is resolved before waiting for the element.
		String text = execution_context.getValueAsString(_text);
		WebElement element = waitForClickableElement(execution_context);
		// Clearing first makes the typed text replace the field's content instead of being added
		// to it.
		element.clear();
		// With null or empty text the field is simply left cleared.
		if (text != null && text.length() > 0) {
			element.sendKeys(text);
		}
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		// addDatasource skips a null source.
		addDatasource(sources, _text);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {
		// If the context has no replacement for the source, the source stays as it is.
		_text = replaceDatasource(_text, references);
	}

	@Override
	public String toString() {
		return TextFactory.getText("EnterTextAction.description", describe(_text), describeLocator());
	}

	private DataSource _text;

	private static final long serialVersionUID = 1L;
}
