package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * Does nothing. While the last recorded step is a do-nothing step, the recorder starts no new
 * page groups.
 */
public class DoNothingAction extends BaseBrowserAction {

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) {
	}

	@Override
	public String toString() {
		return TextFactory.getText("action.do_nothing");
	}

	private static final long serialVersionUID = 1L;
}
