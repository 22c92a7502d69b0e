package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.DoNothingAction;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseModificationBuilder;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Watches for transitions to new pages and sets the step name to the page title.
 * Adds page number to the name for repeat visits to help a user identify its location in 
 * a multi-page flow.
 */
public class PageTransitionWatcher {

	public PageTransitionWatcher(RealBrowserTestcaseBuilder builder) {
		_builder = builder;
	}

	/**
	 * Only onLoad events create a step. Nothing is recorded while the last step is a do-nothing
	 * step, and a reload showing the same url and title adds no step.
	 */
	public void handleEvent(RecordedBrowserEvent event) {
		//ignore page change events that follow a do-nothing step
		Step last_step = _builder.getLastStep();
		if (last_step instanceof SingleActionStep &&
			last_step.getAction() instanceof DoNothingAction) {
			return;
		}
		//build step name
		if (BrowserEventType.onLoad	.equals(event.type) &&
			!event.url.startsWith("chrome-extension:") && 
			//filter refresh (onload events with same url and title)
			(!event.url.equals(_last_url) || !Objects.equals(event.title, _last_title))) {
			CompoundStep new_step = new CompoundStep();
			setStepTitle(new_step, event);
			_builder.stageCompoundStep(new_step);
			// Updated only when a step is staged, so refresh detection compares against the last
			// page that produced a step.
			_last_url = event.url;
			_last_title = event.title;
		}
	}

	/**
	 * Set a new step's name to page name, or if the name already exists, make it
	 * "name [1]" and "name [2]" etc.
	 */
	private void setStepTitle(Step new_step, RecordedBrowserEvent event) {
		String title;
		// A page without a title is named, and counted for repeats, by its url.
		if (event.title != null) title = event.title;
		else title = event.url;
		
		//Look up the title in a map to see we have used this title before
		TitleCounter counter = _title_counters.get(title);
		if (counter == null) {// first time seeing this title
			counter = new TitleCounter(new_step);
			_title_counters.put(title, counter);
			new_step.setCustomDescription(title);
		}
		else {//ooh, dude, that was deja vu-report!
			//demand that 1st occurrence is numbered, then number all others counting from 1
			if (counter._number == 1) {//changing the name of the previous step now
				String new_title = getNumberedTitle(title, 1);
				SteppedTestcaseModificationBuilder testcase_modification = 
					_builder.getTestcase().newModificationBuilder();
				SteppedTestcaseModificationBuilder step_modification = 
					testcase_modification.find(counter._first_step);
				step_modification.modify(new Modification<Step>(){
					@Override
					public Step modify(Step step) {
						// The committed modification replaces the stored step with the returned
						// copy, so the rename is applied to a copy rather than to the step in
						// place.
						Step new_step = SerializationUtils.copy(step);
						new_step.setCustomDescription(new_title);
						return new_step;
					}
				});
				_builder.getTestcase().commit(testcase_modification);
				// stop tracking the 1st occurrence of the step for this title
				// the title will never be changed 
				counter._first_step = null;
			}
			//modify the current step name now
			counter._number++;
			new_step.setCustomDescription(getNumberedTitle(title, counter._number));
		}
	}

	private String getNumberedTitle(String title, int number) {
		return new StringBuilder(String.valueOf(title)).append(" [").append(number).append("]").toString();
	}

	/**
	 * Per-title counter: _number is the number given to the latest step with that title, and
	 * _first_step is the unnumbered first step awaiting its rename.
	 */
	class TitleCounter {//package access for inner class
		TitleCounter(Step first_step) {
			_first_step = first_step;
		}
		int _number = 1;
		Step _first_step;
	}
	private Map<String, TitleCounter> _title_counters = new HashMap<String, TitleCounter>();
	private String _last_url = null;
	private String _last_title = null;
	private RealBrowserTestcaseBuilder _builder;
}
