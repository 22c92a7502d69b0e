package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ForwardAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Follows the history of the recorded tab through its committed navigations, to tell when a
 * navigation came from the Back (or Forward) button.
 */
public class BackButtonDetector {

	/**
	 * Called with each onCommitted event.
	 *
	 * @return a Back (or Forward) step when the navigation went back (forward) in the history,
	 * 		otherwise null
	 */
	public Step checkForBackButtonPress(RecordedBrowserEvent event) {
		String transition = event.transitionType;
		if (transition != null && transition.endsWith("_subframe")) {
			// frames have no history of their own here
			return null;
		}
		if (event.transitionQualifiers.contains(FORWARD_BACK)) {
			int size = _history.size();
			if (size >= 2 && _history.get(size - 2).equals(event.url)) {
				_forward.push(_history.remove(size - 1));
				return new SingleActionStep(new BackAction());
			}
			if (!_forward.isEmpty() && _forward.peek().equals(event.url)) {
				_history.add(_forward.pop());
				return new SingleActionStep(new ForwardAction());
			}
			// a jump further through the history: start following again from here
			_history.clear();
			_forward.clear();
			_history.add(event.url);
			return new SingleActionStep(new BackAction());
		}
		if (!"reload".equals(transition) && event.url != null) {
			_history.add(event.url);
			_forward.clear();
		}
		return null;
	}

	private static final String FORWARD_BACK = "forward_back";

	private final List<String> _history = new ArrayList<String>();
	private final Deque<String> _forward = new ArrayDeque<String>();
}
