/*
 * A browser step that waits for the located element to be visible, then moves the mouse pointer
 * onto it through Selenium's Actions chain, for example to open a menu that shows on hover.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;

/**
 * Moves the mouse over an element, e.g. to open a menu that shows on hover.
 */
public class MoveMouseAction extends ElementAction {

	public MoveMouseAction() {
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		WebElement element = waitForVisibleElement(execution_context);
		// perform() sends the built move to the driver. Without it, the Actions chain only
		// collects the move.
		new Actions(getDriver(execution_context)).moveToElement(element).perform();
	}

	@Override
	public String toString() {
		return TextFactory.getText("MoveMouseAction.description", describeLocator());
	}

	private static final long serialVersionUID = 1L;
}
