/*
 * Each check looks up the elements the locator finds through the WebDriver of the execution
 * context's browser instance, then passes that list to a subclass to judge. A page that changes
 * during the check counts as not satisfied instead of failing the step. It uses no data sources,
 * so both data source methods do nothing.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;
import java.util.List;

import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebElement;

/**
 * A condition on the elements that a locator finds in the current page.
 */
public abstract class ElementCondition implements Condition {

	protected ElementCondition(ElementLocator locator) {
		_locator = locator;
	}

	public ElementLocator getLocator() {
		return _locator;
	}

	@Override
	public boolean isSatisfied(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		try {
			// A TestcaseFailure from getDriver is not caught here; it passes on to the caller of
			// isSatisfied.
			List<WebElement> elements = _locator.findElements(execution_context.getBrowserInstance().getDriver());
			return isSatisfied(elements);
		} catch (StaleElementReferenceException e) {
			// the page changed while it was checked
			return false;
		}
	}

	/**
	 * @param elements the elements the locator found now, possibly none
	 */
	protected abstract boolean isSatisfied(List<WebElement> elements);

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {
	}

	/**
	 * Set once in the constructor; subclasses read it through getLocator to build their
	 * descriptions.
	 */
	private final ElementLocator _locator;

	private static final long serialVersionUID = 1L;
}
