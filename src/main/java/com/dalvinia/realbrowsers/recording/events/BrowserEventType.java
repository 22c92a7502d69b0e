package com.dalvinia.realbrowsers.recording.events;

/**
 * The kinds of event the browser recording extension sends. The names are the "type" values of the
 * event JSON.
 */
public enum BrowserEventType {
	/** a page finished loading */
	onLoad,
	/** the user clicked an element */
	click,
	/** the user changed the value of a form field */
	change,
	/** a navigation is about to start */
	onBeforeNavigate,
	/** a navigation was committed, with its transition type and qualifiers */
	onCommitted,
	/** the user went back in the history */
	back,
	/** a new browser window (or tab) was opened */
	open_window,
	/** a browser window (or tab) was closed */
	close_window,
	/** the user asked for a verification of the page or an element */
	add_verify
}
