package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * An action on one element of the page, found by its locator. The element is waited for, up to
 * {@link #ELEMENT_WAIT_SECONDS}, since the page may still be loading.
 */
public abstract class ElementAction extends BaseBrowserAction {

	protected ElementAction() {
	}

	protected ElementAction(ElementLocator locator) {
		_locator = locator;
	}

	public ElementLocator getLocator() {
		return _locator;
	}

	public void setLocator(ElementLocator locator) {
		_locator = locator;
	}

	/**
	 * @return the element, once it is displayed and enabled
	 */
	protected WebElement waitForClickableElement(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		return waitFor(execution_context, ExpectedConditions.elementToBeClickable(getBy()));
	}

	/**
	 * @return the element, once it is displayed
	 */
	protected WebElement waitForVisibleElement(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		return waitFor(execution_context, ExpectedConditions.visibilityOfElementLocated(getBy()));
	}

	/**
	 * @return the element, once it is in the page
	 */
	protected WebElement waitForElement(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		return waitFor(execution_context, ExpectedConditions.presenceOfElementLocated(getBy()));
	}

	/**
	 * @return the value of the condition, once it has one
	 * @throws TestcaseFailure if it has none within the wait
	 */
	protected <T> T waitFor(SteppedTestcaseExecutionContext execution_context, ExpectedCondition<T> condition) throws TestcaseFailure {
		WebDriver driver = getDriver(execution_context);
		try {
			return new WebDriverWait(driver, ELEMENT_WAIT_SECONDS).until(condition);
		} catch (TimeoutException e) {
			throw new TestcaseFailure(TextFactory.getText("ElementAction.element_not_found", _locator, ELEMENT_WAIT_SECONDS), e);
		}
	}

	private By getBy() throws TestcaseFailure {
		if (_locator == null) throw new TestcaseFailure(TextFactory.getText("ElementAction.no_locator"));
		return _locator.toBy();
	}

	/**
	 * @return the locator text for descriptions, "?" without a locator
	 */
	protected String describeLocator() {
		return _locator == null ? "?" : _locator.toString();
	}

	public static final long ELEMENT_WAIT_SECONDS = 10;

	private ElementLocator _locator;

	private static final long serialVersionUID = 1L;
}
