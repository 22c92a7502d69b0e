package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.SelectDefaultFrameAction;
import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

import java.util.Objects;

/**
 * Keeps the playback in the frame where the user acted: before a step is inserted, the frame of
 * its event is compared with the frame the previous step ran in, and frame selection steps are
 * added when they differ. A page load resets the playback to the top document.
 */
public class IframeDetector {

	public IframeDetector(RealBrowserTestcaseBuilder builder) {
		_builder = builder;
	}

	/**
	 * Called with the event of each step about to be inserted.
	 */
	public void handleEvent(RecordedBrowserEvent event) {
		ElementLocator frame = null;
		switch (event.type) {
			case click:
			case change:
			case add_verify:
				if (event.frame_element != null) {
					frame = _builder.buildLocator(event.frame_element);
				}
				break;
			default:
				// navigations and window changes run on the top document of the new page
				_current_frame = null;
				return;
		}
		if (Objects.equals(frame, _current_frame)) return;
		if (_current_frame != null) {
			_builder.addStep(new SingleActionStep(new SelectDefaultFrameAction()));
		}
		if (frame != null) {
			_builder.addStep(new SingleActionStep(new SelectFrameAction(frame)));
		}
		_current_frame = frame;
	}

	private final RealBrowserTestcaseBuilder _builder;
	private ElementLocator _current_frame = null;
}
