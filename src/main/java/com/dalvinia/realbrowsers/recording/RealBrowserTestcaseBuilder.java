package com.dalvinia.realbrowsers.recording;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.ReturnToPreviousWindowAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.actions.SwitchToNewWindowAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.ElementClickableCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementExistsCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementSelectedCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementVisibleCondition;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparisons;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.LocatorSuggestions;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseModificationBuilder;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;
import com.dalvinia.realbrowsers.recording.events.InputType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.realbrowsers.recording.events.VerifyType;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.BrowserDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;
import com.dalvinia.trainer.playback.datasource2.browser.ElementLocatorDataSource;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomAttributeText;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomElementText;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is responsible for using events recorded from a real browser RUM recorder to build a Testcase.
 *
 */
public class RealBrowserTestcaseBuilder {

	private boolean                _first_navigation_recorded = false;
	private ThinkTimeRecorder      _think_time_recorder;
	private KeystrokeAggregator    _key_aggregator;
	private BackButtonDetector     _back_button_detector      = new BackButtonDetector();
	private IframeDetector         _iframe_detector;
	private MetricsEnabler         _metrics_enabler           = new MetricsEnabler();
	private PageTransitionWatcher  _page_transition_watcher;
	private String                 _starting_url              = null;
	private String                 _onbeforenavigate_url      = null;
	private RealBrowserRecording   _recording                 = new RealBrowserRecording();
	private SteppedTestcase        _testcase;
	private Step                   _last_step_added           = null;
	private Step                   _staged_compound_step      = null;
	private StepID                 _current_compound_step_id  = null;

	protected static boolean _debug_events     = DebugProperties.getDebugState("RealBrowserTestcaseBuilder.debug_event");
	protected static boolean _debug_page_state = DebugProperties.getDebugState("RealBrowserTestcaseBuilder.debug_page_state"); 

	/**
	 * Creates a new instance within which a Testcase is built from the events the real browser RUM recorder provides.
	 */
	public RealBrowserTestcaseBuilder() {
		_testcase = new SteppedTestcase(
			new ArrayList<Step>(),      // steps
			null                        // default_duration_goal
		);
		_testcase.setRecording(_recording);

		_think_time_recorder       = new ThinkTimeRecorder(this);
		_key_aggregator            = new KeystrokeAggregator(this);
		_iframe_detector           = new IframeDetector(this);
		_page_transition_watcher   = new PageTransitionWatcher(this);
	}

	/**
	 * Processes an event recorded using the real browser recorder and adds the corresponding step to the Testcase.
	 * The smarts for making intelligent steps from the events resides here. The possible events are listed in BrowserEventType. 
	 * @param event - a Java object corresponding with information from a DOM event.
	 */
	public void processEvent(RecordedBrowserEvent event) {
		if (_debug_events) Debug.log.out("RealBrowserTestcaseBuilder.processEvent(): " + event.event_source);

		
		// Every event is stored in the recording, including recording-page events and events that
		// produce no step, because this runs before the early return below.
		_recording.addEvent(event);
		
		// Ignore the tracking recorder page
		if (event.url != null  &&
		    event.url.endsWith("RealBrowserRecording.html")) {
			processRecordingPageEvent(event);
			return;
		}
		
		_page_transition_watcher.handleEvent(event);  // Must make sure this is called before _key_aggregator. Since it is called here (first), it's OK.
		
		try {
			Step step = null;
			_key_aggregator.handleEvent(event);  // Should always be called.
			
			// Debugging information.
			if (_debug_page_state) {
				if (event.transitionType != null) {
					Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - event.type=" + event.type);
					Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - transitionType=" + event.transitionType);
					
					if (event.transitionQualifiers != null  &&  event.transitionQualifiers.size() > 0) {
						for (String tq : event.transitionQualifiers) {
							Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - transitionQualifiers=" + tq);
						}
					}
				}
			}
			
			switch (event.type) {
				case click:
					// Clicks on hidden elements are dropped here, but the event has already been
					// recorded and passed to the page transition watcher and key aggregator.
					if (event.getElement().isVisible()) {
						step = processClickEvent(event);
					}
					break;
				case change:
					if (event.getElement().isVisible()) {
						step = this.processChangeEvent(event);
					}
					break;
								
				case onBeforeNavigate:
					_onbeforenavigate_url = event.url;
					break;
					
				case onCommitted: 
					// First, check for back button pressed
					Step back_step = _back_button_detector.checkForBackButtonPress(event);
					// When a back press is detected, the back step replaces everything below, and
					// the metrics enabler never hears that this URL completed.
					if (back_step != null) {
						step = back_step;
						break;
					}

					_metrics_enabler.urlCompleted(event.url);

					// Within this branch, a "link" transition makes a goto step only until the
					// first navigation is recorded. Later link commits come from clicks that
					// already produced a step. Typed, bookmark, generated and keyword transitions
					// always make a goto step.
					if (
					 	(
							!_first_navigation_recorded
						    && event.transitionType.equals("link")
						)
						|| event.transitionType.equals("typed")
						|| event.transitionType.equals("auto_bookmark")
						|| event.transitionType.equals("generated")
						|| event.transitionType.equals("keyword")
						) {
						// The URL from the most recent onBeforeNavigate is preferred over the
						// committed one. It is never cleared, so once set, every later qualifying
						// commit reuses the latest value. The committed URL is used only when no
						// onBeforeNavigate has been seen.
						String url = _onbeforenavigate_url;
						if (_onbeforenavigate_url == null) {
							url = event.url;
						}
					
						// getBytes() encodes with the platform default charset.
						step = new SingleActionStep(new GotoUrlAction(new FixedValueSource(url.getBytes())));
						step.setMetricsEnabled(true);
						// This blocks the next "link" commit from adding a second goto for the
						// same start page.
						_first_navigation_recorded = true;
					}
					break;
					
				case back:
					step = new SingleActionStep(new BackAction());
					break;

				case open_window:
					step = new SingleActionStep(new SwitchToNewWindowAction());
					break;
					
				case close_window:
					step = new SingleActionStep(new ReturnToPreviousWindowAction());
					break;
					
				case add_verify:
					// Verify types arrive as strings and are matched against enum names. An
					// unmatched type only logs and leaves step null, so nothing is inserted.
					if (event.verify_type.equals(VerifyType.page_title.name())) {
						step = new SingleActionStep(
							new VerifyAction(
								new ComparisonCondition(
									BinaryComparisons.EQUAL,
									BrowserSources.TITLE,
									new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), event.title)
								)
							)
						);
					}
					else if (event.verify_type.equals(VerifyType.page_url.name())) {
						step = new SingleActionStep(
							new VerifyAction(
								new ComparisonCondition(
									BinaryComparisons.EQUAL,
									BrowserSources.URL,
									new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), event.url)
								)
							)
						);
					}
					else if (event.verify_type.equals(VerifyType.element_text.name())) {
						String element_text = event.target_element.text;
						// Fall back to the value attribute only when the element has no text but does have a value
						if ((element_text == null  ||  element_text.length() == 0)
						    &&  event.target_element.value != null  &&  event.target_element.value.length() > 0) {
							// This compares the live "value" attribute against the recorded value
							// instead of the element text.
							step = new SingleActionStep(
								new VerifyAction(
									new ComparisonCondition(
										BinaryComparisons.EQUAL,
										new BrowserDataSource(
											DataSourceInitializer.createUserInitiatedContext(),
											new ElementLocatorDataSource(
												buildLocator(event.target_element),
												new GetDomAttributeText(new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), "value"))
											)
										),
										new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), event.getElement().value)
									)
								)
							);
						}
						else {
							// This also covers the case where both text and value are empty, so
							// the expected text may be null or empty.
							step = new SingleActionStep(
								new VerifyAction(
									new ComparisonCondition(
										BinaryComparisons.EQUAL,
										new BrowserDataSource(
											DataSourceInitializer.createUserInitiatedContext(),
											new ElementLocatorDataSource(
												buildLocator(event.target_element),
												GetDomElementText.TEXT
											)
										),
										new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), element_text)
									)
								)
							);
						}
					}
					else if (event.verify_type.equals(VerifyType.element_exists.name())) {
						step = new SingleActionStep(
							new VerifyAction(
								new ElementExistsCondition(buildLocator(event.target_element))
							)
						);					
					}
					else if (event.verify_type.equals(VerifyType.element_visible.name())) {
						step = new SingleActionStep(
							new VerifyAction(
								new ElementVisibleCondition(buildLocator(event.target_element))
							)
						);					
					}
					else if (event.verify_type.equals(VerifyType.element_clickable.name())) {
						step = new SingleActionStep(
							new VerifyAction(
								new ElementClickableCondition(buildLocator(event.target_element))
							)
						);					
					}
					else if (event.verify_type.equals(VerifyType.selection_on_page.name())) {
						step = new SingleActionStep(
							new VerifyAction(
								new ComparisonCondition(
									BinaryComparisons.CONTAINS,
									BrowserSources.TEXT_ON_PAGE,
									new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), event.verify_text)
								)
							)
						);
					}
					else if (event.verify_type.equals(VerifyType.selection_in_element.name())) {
						step = new SingleActionStep(
							new VerifyAction(
								new ComparisonCondition(
									BinaryComparisons.CONTAINS,
									new ElementLocatorDataSource(
										buildLocator(event.target_element),
										GetDomElementText.TEXT
									),
									new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), event.verify_text)
								)
							)
						);
					}
					else if (event.verify_type.equals(VerifyType.selection_equals_element.name())) {
						step = new SingleActionStep(
							new VerifyAction(
								new ComparisonCondition(
									BinaryComparisons.EQUAL,
									new ElementLocatorDataSource(
										buildLocator(event.target_element),
										GetDomElementText.TEXT
									),
									new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), event.verify_text)
								)
							)
						);
					}
					else if (event.verify_type.equals(VerifyType.field_value.name())) {
						step = new SingleActionStep(
							new VerifyAction(
								new ComparisonCondition(
									BinaryComparisons.EQUAL,
									new ElementLocatorDataSource(
										buildLocator(event.target_element),
										new GetDomAttributeText(new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), "value"))
									),
									new FixedValueSource<String>(DataSourceInitializer.createUserInitiatedContext(), event.getElement().value)
								)
							)
						);
					}
					else if (event.verify_type.equals(VerifyType.field_selected.name())  ||
							 event.verify_type.equals(VerifyType.field_not_selected.name())) {
						// One condition class serves both verify types; inversion turns it into
						// the not-selected check.
						ElementSelectedCondition condition = new ElementSelectedCondition(buildLocator(event.target_element));
						condition.setInverted(event.verify_type.equals(VerifyType.field_not_selected.name()));
						step = new SingleActionStep(new VerifyAction(condition));					
					}
					else {
						Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - Unsupported verification type: " + event.verify_type);
					}
					break;
					
				default:
					break;
			}
			
			if (step != null) {
				insertStep(event, step);
			}
		}
		catch (UnsupportedEventException e) {
			Debug.log.out("RealBrowserTestcaseBuilder.processChangeEvent() - unable to build step for event:\n" + e.getEvent(), e);
		}
	}

	/**
	 * We use the recording page, RealBrowserRecording.html, to allow the user to
	 * specify the starting URL for the application to test.
	 * @param event - the event that's triggered by interacting with the above page.
	 */
	private void processRecordingPageEvent(RecordedBrowserEvent event) {
		// On the recording page, a change to the field named "user_site" only remembers the URL.
		// Nothing is inserted until the "go" button is clicked.
		if (event.type.equals(BrowserEventType.change)) {
			String name = event.target_element.attributes.get("name");
			if ("user_site".equals(name)) {
				_starting_url = event.target_element.value;
			}
		}
		
		if (event.type.equals(BrowserEventType.click)) {
			String id = event.target_element.attributes.get("id");
			if ("go".equals(id)) {
				// Clicking "go" before any URL was entered adds no step.
				if (_starting_url == null) return;
				if (!_starting_url.startsWith("http")) {
					_starting_url = "http://" + _starting_url;
				}
				
				insertStep(event, new SingleActionStep(new GotoUrlAction(new FixedValueSource(_starting_url.getBytes()))));
				// Marking the first navigation here keeps the following "link" commit from adding
				// a duplicate goto.
				_first_navigation_recorded = true;
			}
		}
	}
	
	/**
	 * Inserts a single step into the Testcase, after letting the think time recorder, iframe detector and
	 * metrics enabler handle the event.
	 * @param event - the recorded event that needs to be added to the Testcase.
	 * @param step - the step to add.
	 */
	void insertStep(RecordedBrowserEvent event, Step step) {
		// The helpers see the event before the step joins the testcase, and the metrics enabler
		// receives the step itself.
		_think_time_recorder.handleEvent(event);
		_iframe_detector.handleEvent(event);
		_metrics_enabler.handleEvent(event, step);
		// This links the step back to the stored event it came from.
		step.setRecordedEventId(event.getId());
		addStep(step);
		_testcase.bringUserAttentionToSteps(Collections.singleton(step));
	}

	/**
	 * Creates the appropriate step to model the user clicking on a target element.
	 * @param event - the recorded click event.
	 * @return the Testcase step that replays the click.
	 */
	private SingleActionStep processClickEvent(RecordedBrowserEvent event) {
		// A click on an option is replayed as selecting that option, by its text, on the parent
		// element rather than as a click.
		if (ElementTag.OPTION.equals(event.getElement().getTagName())) {
			return new SingleActionStep(new SelectOptionAction(
				buildLocator(event.target_element.parentElement),
				new FixedValueSource(DataSourceInitializer.createAutomaticContext(), event.target_element.text)
			));
		}

		if (ElementTag.SELECT.equals(event.getElement().getTagName())) {
			return new SingleActionStep(new ClickElementAction(buildLocator(event.target_element)));
		}
		
		return new SingleActionStep(new ClickElementAction(buildLocator(event.target_element)));
	}

	/**
	 * Builds a Testcase step from a recorded change event (i.e. a user has modified a form field). 
	 * @param event
	 * @return Step to add to the Testcase
	 * @throws UnsupportedEventException 
	 */
	private Step processChangeEvent(RecordedBrowserEvent event) throws UnsupportedEventException {
		// A text input yields one step carrying the final field value, not one step per keystroke.
		if (InputType.isTextInput(event.getElement())) {
			return new SingleActionStep(new EnterTextAction(buildLocator(event.target_element), event.getElement().value));
		}
		
		if (ElementTag.SELECT.equals(event.getElement().getTagName())) {
			if (event.getElement().hasAttribute("multiple")) {
				// TODO: not sure what to do in this case...
			}
			else {
				return new SingleActionStep(new SelectOptionAction(
					buildLocator(event.target_element),
					new FixedValueSource(DataSourceInitializer.createAutomaticContext(), event.getElement().getSelectedOption().text))
				);
			}
		}

		// Other kinds of change produce no step, and processEvent skips a null step.
		return null;
	}


	/**
	 * Iteratively searches up the ancestor tree until it finds a non-empty String.
	 * @param element - the originating element in the search.
	 * @return String result of the search.
	 */
	private String findNonBlankElementText(Element element) {
		// This climbs the parents until it finds non-empty text or reaches the root. If no text is
		// found, it returns "" rather than null.
		String text = element.text;
		Element current_element = element;
		while ((text == null  ||  text.length() == 0)
		       &&
		       current_element.parentElement != null) {
			
			current_element = current_element.parentElement;
			text = current_element.text;
		}
		
		if (text == null) text = "";
		return text;
	}
	
	/**
	 * Calls LocatorSuggestions.suggestLocators() to get a best-guess locator that can replay a user action for the given element.
	 * @param element - the DOM element that will be interacted with.
	 * @return locator for replaying a user action on the element.
	 */
	ElementLocator buildLocator(Element element) {
		// Only the first suggestion is used. The list must hold at least one locator, or get(0)
		// throws IndexOutOfBoundsException.
		return LocatorSuggestions.suggestLocators(element).get(0);
	}

	/**
	 * Gets the root Testcase. This is constantly being added to as the user records the application.
	 * @return Testcase in the form of a SteppedTestcase.
	 */
	public SteppedTestcase getTestcase() {
		return _testcase;
	}
	
	/**
	 * Finishes the recording by letting the metrics enabler finish.
	 */
	public void finishRecording() {
		_metrics_enabler.finishRecording();
	}
	
	/**
	 * Stages a compound step. It is added to the Testcase together with the next added step, and the
	 * following steps are appended inside it.
	 * @param step
	 */
	public void stageCompoundStep(Step step) {
		// Staging again before any step is added discards the earlier staged step, because it was
		// never added.
		_staged_compound_step = step;
	}
	
	/**
	 * Add a step to the end of the Testcase steps. This usually entails appending it to the child steps.
	 * @param step
	 */
	public void addStep(Step step) {
		// The staged compound step is added only when the next step arrives, so a staged step with
		// nothing after it never appears in the testcase.
		if (_staged_compound_step != null) {
			_testcase.addStep(_staged_compound_step);
			// From here on, every added step is appended inside this compound step. Only staging
			// another compound step changes the target.
			_current_compound_step_id = _staged_compound_step.toStepID();
			_staged_compound_step = null;
		}
		
		// A compound step passed in directly is rejected after any pending staged step has already
		// been added, so it is not recorded as the last step.
		if (step instanceof CompoundStep) {
			Debug.log.out("RealBrowserTestcaseBuilder.addStep() - compound steps should be staged, not added.");
			return;
		}
		
		if (_current_compound_step_id == null) {
			_testcase.addStep(step);
		}
		else {
			// Appending into a nested step goes through a modification builder. Changes take
			// effect only on commit.
			SteppedTestcaseModificationBuilder testcase_modification = _testcase.newModificationBuilder();
			SteppedTestcaseModificationBuilder compound_step_modification = testcase_modification.find(_current_compound_step_id);
			compound_step_modification.modifyStructure(Modifications.append(Steps.toSteps(Collections.singleton(step))));
			_testcase.commit(testcase_modification);			
		}
		
		// This is updated only on the paths that really added the step.
		_last_step_added = step;
	}
	
	/**
	 * Convenience method for determining if steps have been added to the Testcase.
	 * @return True if the Testcase has more than one child step.
	 */
	public boolean hasSteps() {
		if (_testcase.getChildSteps().size() > 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * @return The last step that was successfully added to the Testcase.
	 */
	public Step getLastStep() {
		return _last_step_added;
	}
}
