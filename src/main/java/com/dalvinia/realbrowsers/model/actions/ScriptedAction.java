/*
 * A browser step that runs its script through the driver's JavascriptExecutor. When a locator is
 * set, the element it finds is waited for and passed as the single script argument; otherwise the
 * script runs with no arguments.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Executes a script through WebDriver, as the body of a function. When a locator is set, the
 * element it finds is passed to the script as arguments[0].
 */
public class ScriptedAction extends ElementAction {

	public ScriptedAction() {
		// A null locator with an empty script gives a step that does nothing when performed.
		this(null, "");
	}

	public ScriptedAction(ElementLocator locator, String script) {
		super(locator);
		_script = script;
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		// A null or whitespace-only script ends the step with no driver call and no failure.
		if (_script == null || _script.trim().length() == 0) return;
		WebDriver driver = getDriver(execution_context);
		// Drivers that cannot run scripts fail the step with a message, instead of failing at the
		// cast below.
		if (!(driver instanceof JavascriptExecutor)) {
			throw new TestcaseFailure(TextFactory.getText("ExecuteScriptAction.unsupported"));
		}
		if (getLocator() == null) {
			((JavascriptExecutor)driver).executeScript(_script);
		} else {
			// The element is waited for before the script runs, and reaches the script as
			// arguments[0].
			WebElement element = waitForElement(execution_context);
			((JavascriptExecutor)driver).executeScript(_script, element);
		}
	}

	@Override
	public String toString() {
		return TextFactory.getText("action.execute_script");
	}

	private final String _script;

	private static final long serialVersionUID = 1L;
}
