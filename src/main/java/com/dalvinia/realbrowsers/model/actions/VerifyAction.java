/*
 * A step that checks a condition against the execution context again and again until it holds or
 * the wait period ends. If it never holds, the step fails with a TestcaseFailure that names the
 * condition. The data sources belong to the condition, so listing and replacing them is passed
 * through to it and skipped when no condition is set.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/**
 * Checks a condition of the page. The condition is checked again every
 * {@link #POLL_PERIOD_MS} for up to {@link #WAIT_PERIOD_MS} while the page settles; the step fails
 * if it never holds.
 */
public class VerifyAction extends BaseBrowserAction {

	public VerifyAction() {
	}

	public VerifyAction(Condition condition) {
		_condition = condition;
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {
		// A missing condition fails the step at once, without waiting.
		if (_condition == null) {
			throw new TestcaseFailure(TextFactory.getText("VerifyAction.no_condition"));
		}
		// The deadline is fixed before the first check, so the condition is checked immediately
		// and then about every 100 ms. With 5000 ms that is roughly 50 more checks, stretched by
		// however long each check takes.
		long end_time = System.currentTimeMillis() + WAIT_PERIOD_MS;
		while (!_condition.isSatisfied(execution_context)) {
			// The deadline is looked at only after a failed check, so a check that holds just past
			// the deadline still passes the step.
			if (System.currentTimeMillis() >= end_time) {
				throw new TestcaseFailure(TextFactory.getText("VerifyAction.failed", _condition));
			}
			Thread.sleep(POLL_PERIOD_MS);
		}
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {
		if (_condition != null) _condition.getDatasources(sources);
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {
		if (_condition != null) _condition.replaceDatasources(references);
	}

	@Override
	public String toString() {
		// A step with no condition shows "?" in its description.
		return TextFactory.getText("VerifyAction.description", _condition == null ? "?" : _condition.toString());
	}

	public static final long WAIT_PERIOD_MS = 5000;
	public static final long POLL_PERIOD_MS = 100;

	private Condition _condition;

	private static final long serialVersionUID = 1L;
}
