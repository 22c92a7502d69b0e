package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The browser events a testcase was recorded from, in the order they arrived. Steps refer to them
 * by event id.
 */
public class RealBrowserRecording implements Serializable {

	public synchronized void addEvent(RecordedBrowserEvent event) {
		_events.add(event);
	}

	/**
	 * @return a copy of the events, oldest first
	 */
	public synchronized List<RecordedBrowserEvent> getEvents() {
		return new ArrayList<RecordedBrowserEvent>(_events);
	}

	private final List<RecordedBrowserEvent> _events = new ArrayList<RecordedBrowserEvent>();

	private static final long serialVersionUID = 1L;
}
