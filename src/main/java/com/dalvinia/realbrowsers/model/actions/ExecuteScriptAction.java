package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * Injects a script into the current page: the code is added to the document as a script element,
 * so it runs in the page's own context, as the page's scripts do.
 */
public class ExecuteScriptAction extends BaseBrowserAction {

	public ExecuteScriptAction() {
		this("");
	}

	public ExecuteScriptAction(String script) {
		_script = script;
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		if (_script == null || _script.trim().length() == 0) return;
		WebDriver driver = getDriver(execution_context);
		if (!(driver instanceof JavascriptExecutor)) {
			throw new TestcaseFailure(TextFactory.getText("ExecuteScriptAction.unsupported"));
		}
		((JavascriptExecutor)driver).executeScript(INJECT_SCRIPT, _script);
	}

	@Override
	public String toString() {
		return TextFactory.getText("action.inject_script");
	}

	private static final String INJECT_SCRIPT =
		"var script = document.createElement('script');"
		+ "script.text = arguments[0];"
		+ "(document.head || document.documentElement).appendChild(script);";

	private final String _script;

	private static final long serialVersionUID = 1L;
}
