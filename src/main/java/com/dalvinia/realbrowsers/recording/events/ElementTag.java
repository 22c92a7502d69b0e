package com.dalvinia.realbrowsers.recording.events;

/**
 * Tag names of recorded elements, as {@link Element#getTagName()} gives them (upper case, as the DOM
 * reports them for HTML).
 */
public class ElementTag {

	private ElementTag() {
	}

	public static final String A = "A";
	public static final String INPUT = "INPUT";
	public static final String OPTION = "OPTION";
	public static final String SELECT = "SELECT";
	public static final String TEXTAREA = "TEXTAREA";
}
