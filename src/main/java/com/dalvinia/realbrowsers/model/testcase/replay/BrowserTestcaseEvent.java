package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStepID;

import java.io.Serializable;

/**
 * One thing that happened while a browser testcase was played back, with the time it happened.
 */
public class BrowserTestcaseEvent implements Serializable {

	public BrowserTestcaseEvent(BrowserTestcaseEventType type) {
		this(type, null, null);
	}

	public BrowserTestcaseEvent(BrowserTestcaseEventType type, String detail) {
		this(type, detail, null);
	}

	/**
	 * @param step the step the event belongs to, or null
	 */
	public BrowserTestcaseEvent(BrowserTestcaseEventType type, String detail, ToStepID step) {
		_time = System.currentTimeMillis();
		_type = type;
		_detail = detail;
		_step_id = step == null ? null : step.toStepID();
	}

	public long getTime() {
		return _time;
	}

	public BrowserTestcaseEventType getType() {
		return _type;
	}

	@Override
	public String toString() {
		if (_detail == null) return _type.name();
		return _type.name() + " " + _detail;
	}

	private final long _time;
	private final BrowserTestcaseEventType _type;
	private final String _detail;
	private final StepID _step_id;

	private static final long serialVersionUID = 1L;
}
