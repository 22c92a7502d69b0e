/*
 * Clicks the element its locator finds, once Selenium reports it clickable; the wait and the
 * lookup come from ElementAction, and the step description names the locator.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
/**
 * Clicks an element once it is displayed and enabled.
 */
public class ClickElementAction extends ElementAction {

	/**
	 * The locator stays null here, so performAction fails with a TestcaseFailure until one is set.
	 */
	public ClickElementAction() {
	}

	public ClickElementAction(ElementLocator locator) {
		super(locator);
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		// If the wait of ELEMENT_WAIT_SECONDS times out, this becomes a TestcaseFailure naming the
		// locator.
		waitForClickableElement(execution_context).click();
	}

	@Override
	public String toString() {
		return TextFactory.getText("ClickElementAction.description", describeLocator());
	}

	private static final long serialVersionUID = 1L;
}
