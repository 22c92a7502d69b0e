package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.util.Duration;

/**
 * Records the time the user spent between steps: before a step is inserted, a think step is added
 * for the time since the previous inserted step, when that time is at least
 * {@link #MINIMUM_THINK_TIME_MS}. The time is rounded down to a tenth of a second.
 */
public class ThinkTimeRecorder {

	public ThinkTimeRecorder(RealBrowserTestcaseBuilder builder) {
		_builder = builder;
	}

	/**
	 * Called with the event of each step about to be inserted.
	 */
	public void handleEvent(RecordedBrowserEvent event) {
		long time = event.received_time;
		if (_last_step_time > 0) {
			long think_time = (time - _last_step_time) / 100 * 100;
			if (think_time >= MINIMUM_THINK_TIME_MS) {
				_builder.addStep(new SingleActionStep(new ThinkAction(new Duration(think_time, Duration.Unit.MILLISECONDS))));
			}
		}
		_last_step_time = time;
	}

	public static final long MINIMUM_THINK_TIME_MS = 1000;

	private final RealBrowserTestcaseBuilder _builder;
	private long _last_step_time = 0;
}
