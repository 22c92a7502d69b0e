package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import org.openqa.selenium.support.ui.ExpectedConditions;

/**
 * Enters a frame (frame or iframe element, found by its locator in the current document): the
 * following steps work on the frame's document.
 */
public class SelectFrameAction extends ElementAction {

	public SelectFrameAction() {
	}

	public SelectFrameAction(ElementLocator frame_locator) {
		super(frame_locator);
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		if (getLocator() == null) throw new TestcaseFailure(TextFactory.getText("ElementAction.no_locator"));
		waitFor(execution_context, ExpectedConditions.frameToBeAvailableAndSwitchToIt(getLocator().toBy()));
	}

	@Override
	public String toString() {
		return TextFactory.getText("SelectFrameAction.description", describeLocator());
	}

	private static final long serialVersionUID = 1L;
}
