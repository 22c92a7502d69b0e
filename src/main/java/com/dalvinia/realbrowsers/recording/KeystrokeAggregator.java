package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseModificationBuilder;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.InputType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one typing step per field: when the user changes the same text field again right after
 * the last recorded step typed into it, the earlier typing step is removed, so that only the step
 * with the final text stays.
 */
public class KeystrokeAggregator {

	public KeystrokeAggregator(RealBrowserTestcaseBuilder builder) {
		_builder = builder;
	}

	/**
	 * Called with every event, before its step is made.
	 */
	public void handleEvent(RecordedBrowserEvent event) {
		if (!BrowserEventType.change.equals(event.type) || event.getElement() == null
				|| !event.getElement().isVisible() || !InputType.isTextInput(event.getElement())) {
			return;
		}
		final Step last_step = _builder.getLastStep();
		if (last_step == null || !(last_step.getAction() instanceof EnterTextAction)) return;
		EnterTextAction last_typing = (EnterTextAction)last_step.getAction();
		if (last_typing.getLocator() == null || !last_typing.getLocator().equals(_builder.buildLocator(event.target_element))) {
			return;
		}
		Step parent = findParent(_builder.getTestcase().toStep(), last_step);
		if (parent == null) return;
		SteppedTestcaseModificationBuilder modification = _builder.getTestcase().newModificationBuilder();
		modification.find(parent).modifyStructure(new Modification<List<Step>>() {
			@Override
			public List<Step> modify(List<Step> steps) {
				List<Step> remaining = new ArrayList<Step>(steps);
				remaining.remove(last_step);
				return remaining;
			}
		});
		_builder.getTestcase().commit(modification);
	}

	/**
	 * @return the step under root whose child step is the given step, or null
	 */
	private static Step findParent(Step root, Step step) {
		for (Step child : root.getChildSteps()) {
			if (child == step) return root;
			Step parent = findParent(child, step);
			if (parent != null) return parent;
		}
		return null;
	}

	private final RealBrowserTestcaseBuilder _builder;
}
