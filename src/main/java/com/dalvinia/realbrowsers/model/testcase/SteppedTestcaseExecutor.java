package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.BrowserCommunicationFailure;
import com.dalvinia.realbrowsers.model.exceptions.FatalBVUFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;

/**
 * Runs one pass of a SteppedTestcase, one step at a time. The steps run are the single action
 * steps of the testcase tree, in depth-first order; groups only hold them. The current step is the
 * next one to run. As a change listener of the testcase, the executor follows edits made while it
 * runs (the current step stays current if it still exists).
 */
public class SteppedTestcaseExecutor implements SteppedTestcaseChangeListener {

	public SteppedTestcaseExecutor(SteppedTestcaseExecutionContext execution_context, VUEventListener listener) {
		_context = execution_context;
		_listener = listener;
	}

	/**
	 * Starts the pass at the first step. The browser is started by the first step that needs it.
	 */
	public synchronized void startTestcase() throws TestcaseFailure {
		_steps = collectSteps();
		_index = 0;
		_started = true;
		_finished = false;
		_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.TestcaseStarted, getTestcase().getName()));
	}

	public synchronized boolean isStarted() {
		return _started;
	}

	public synchronized boolean isFinished() {
		return _finished;
	}

	public synchronized boolean hasMoreSteps() {
		return _started && _index < _steps.size();
	}

	/**
	 * @return the next step to run, or null if there is none
	 */
	public synchronized Step getCurrentStep() {
		if (_steps == null || _index >= _steps.size()) return null;
		return _steps.get(_index);
	}

	/**
	 * Makes the given step (or the first step inside the given group) the next one to run.
	 */
	public synchronized void gotoStep(Step step) {
		StepID id = step.toStepID();
		int index = indexOf(id);
		if (index < 0) {
			for (Step descendant : Steps.getAllDescendants(step)) {
				index = indexOf(descendant.toStepID());
				if (index >= 0) break;
			}
		}
		if (index < 0) {
			throw new IllegalArgumentException("The step is not part of the testcase: " + step.getDescription());
		}
		_index = index;
		_finished = false;
	}

	/**
	 * Runs the current step, then makes the next one current, whether the step failed or not.
	 * While the step runs, it stays the current step.
	 *
	 * @return the failure of the step, or null if it succeeded
	 * @throws InterruptedException if the virtual user was interrupted (paused or stopped)
	 */
	public TestcaseFailure executeNextStep() throws InterruptedException {
		Step step = getCurrentStep();
		if (step == null) return null;
		_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.StepStarted, step.getDescription(), step));
		_listener.pageStarted(step);
		long start = System.currentTimeMillis();
		TestcaseFailure failure = perform(step);
		long duration = System.currentTimeMillis() - start;
		if (failure == null) {
			_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.StepCompleted, "(" + duration + " ms)", step));
		} else {
			recordFailure(step, failure);
		}
		advancePast(step);
		_listener.pageEnded(step, failure == null);
		return failure;
	}

	/**
	 * Makes the step after the given one current (the steps may have been edited meanwhile).
	 */
	private synchronized void advancePast(Step step) {
		int index = indexOf(step.toStepID());
		if (index >= 0) _index = index + 1;
	}

	private TestcaseFailure perform(Step step) throws InterruptedException {
		BrowserAction action = step.getAction();
		SteppedTestcaseExecutionContext previous = SteppedTestcaseExecutionContext.getCurrentContext();
		SteppedTestcaseExecutionContext.setCurrentContext(_context);
		try {
			action.performAction(_context);
			return null;
		} catch (TestcaseFailure failure) {
			return failure;
		} catch (UnreachableBrowserException | NoSuchSessionException e) {
			return new BrowserCommunicationFailure(TextFactory.getText("SteppedTestcaseExecutor.browser_lost", firstLine(e)), e);
		} catch (WebDriverException e) {
			return new TestcaseFailure(firstLine(e), e);
		} catch (RuntimeException e) {
			return new FatalBVUFailure(TextFactory.getText("SteppedTestcaseExecutor.step_error", step.getDescription(), e), e);
		} finally {
			SteppedTestcaseExecutionContext.setCurrentContext(previous);
		}
	}

	/**
	 * Records the failure in the replay (with a screenshot and the page source when the browser
	 * is running) and as an error of the virtual user.
	 */
	private void recordFailure(Step step, TestcaseFailure failure) {
		_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.StepFailed, failure.getMessage(), step));
		BrowserInstance browser = getStartedBrowser();
		if (browser != null && !(failure instanceof BrowserCommunicationFailure)) {
			try {
				byte[] screenshot = browser.captureScreenshot();
				if (screenshot != null) _context.getReplay().saveScreenshot(step, screenshot);
				String html = browser.captureHtml();
				if (html != null) _context.getReplay().saveHtml(step, html);
			} catch (RuntimeException e) {
				if (_context.getLogger() != null) _context.getLogger().out("SteppedTestcaseExecutor - unable to capture the page", e);
			}
		}
		PlaybackError error = new PlaybackError(System.currentTimeMillis(),
			TextFactory.getText("SteppedTestcaseExecutor.step_failed", step.getDescription(), failure.getMessage()),
			_context.getSetDefinition().getSetId());
		_context.getAccumulator().recordError(error);
	}

	/**
	 * Ends the pass: the logs of the browser are added to the replay, and in an interactive replay
	 * the replay becomes the testcase's last replay.
	 */
	public void finishTestcase(boolean success) {
		synchronized (this) {
			if (_finished) return;
			_finished = true;
		}
		BrowserInstance browser = getStartedBrowser();
		if (browser != null) {
			try {
				_context.getReplay().addLogs(browser.captureLogs(_context));
			} catch (RuntimeException e) {
				if (_context.getLogger() != null) _context.getLogger().out("SteppedTestcaseExecutor - unable to capture the browser logs", e);
			}
		}
		_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.TestcaseFinished, success ? "success" : "failure"));
		if (ReplayMode.INTERACTIVE.equals(_context.getVirtualUser().getUserContext().getReplayMode())) {
			getTestcase().setLastReplay(_context.getReplay());
		}
	}

	private BrowserInstance getStartedBrowser() {
		return _context.getBrowserProvider().getStartedBrowser();
	}

	@Override
	public synchronized void stepsEdited(Modification<Step> modification) {
		if (_steps == null) return;
		Step current = getCurrentStep();
		_steps = collectSteps();
		if (current != null) {
			int index = indexOf(current.toStepID());
			if (index >= 0) _index = index;
		}
		if (_index > _steps.size()) _index = _steps.size();
	}

	@Override
	public void bringUserAttentionToSteps(Set<Step> steps) {
		// nothing to do while running
	}

	private SteppedTestcase getTestcase() {
		return _context.getVirtualUser().getTestCase();
	}

	private List<Step> collectSteps() {
		List<Step> steps = new ArrayList<Step>();
		for (Step step : Steps.getAllDescendants(getTestcase().toStep())) {
			if (step.getChildSteps().isEmpty() && step.getAction() != null) {
				steps.add(step);
			}
		}
		return steps;
	}

	private int indexOf(StepID id) {
		for (int i = 0; i < _steps.size(); i++) {
			if (_steps.get(i).toStepID().equals(id)) return i;
		}
		return -1;
	}

	private static String firstLine(Throwable e) {
		String message = e.getMessage();
		if (message == null) return e.getClass().getSimpleName();
		int end = message.indexOf('\n');
		return end < 0 ? message : message.substring(0, end);
	}

	private final SteppedTestcaseExecutionContext _context;
	private final VUEventListener _listener;
	private List<Step> _steps;
	private int _index = 0;
	private boolean _started = false;
	private boolean _finished = false;
}
