package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

/**
 * A recorded event from which no step can be made.
 */
public class UnsupportedEventException extends Exception {

	public UnsupportedEventException(RecordedBrowserEvent event, String reason) {
		super(reason);
		_event = event;
	}

	public RecordedBrowserEvent getEvent() {
		return _event;
	}

	private final RecordedBrowserEvent _event;

	private static final long serialVersionUID = 1L;
}
