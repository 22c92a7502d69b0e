package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

/**
 * Turns metrics on for the recorded steps that load a page: a step that can cause a navigation
 * (click, option selection, typing, back, forward, goto) gets metrics when a navigation is
 * committed within {@link #NAVIGATION_WINDOW_MS} after it was recorded, before any other step.
 */
public class MetricsEnabler {

	/**
	 * Called with each step about to be inserted, and the event it was made from.
	 */
	public void handleEvent(RecordedBrowserEvent event, Step step) {
		BrowserAction action = step.getAction();
		if (action instanceof ClickElementAction || action instanceof SelectOptionAction
				|| action instanceof EnterTextAction || action instanceof BackAction
				|| action instanceof ForwardAction || action instanceof GotoUrlAction) {
			_pending_step = step;
			_pending_time = event.received_time;
		} else {
			_pending_step = null;
		}
	}

	/**
	 * Called when a navigation to the url was committed.
	 */
	public void urlCompleted(String url) {
		if (_pending_step != null && isPageUrl(url)
				&& System.currentTimeMillis() - _pending_time <= NAVIGATION_WINDOW_MS) {
			_pending_step.setMetricsEnabled(true);
		}
		_pending_step = null;
	}

	/**
	 * The recording ended: no later navigation counts.
	 */
	public void finishRecording() {
		_pending_step = null;
	}

	private static boolean isPageUrl(String url) {
		if (url == null) return false;
		String lower = url.toLowerCase();
		return (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:"))
			&& !lower.endsWith("realbrowserrecording.html");
	}

	public static final long NAVIGATION_WINDOW_MS = 10000;

	private Step _pending_step;
	private long _pending_time;
}
