package com.dalvinia.realbrowsers.recording.events;

/**
 * The type attribute values of INPUT elements. A missing or unknown type counts as text, as it does
 * in a browser.
 */
public enum InputType {
	text(true),
	password(true),
	email(true),
	search(true),
	tel(true),
	url(true),
	number(true),
	date(true),
	datetime_local(true),
	month(true),
	week(true),
	time(true),
	color(false),
	range(false),
	checkbox(false),
	radio(false),
	file(false),
	submit(false),
	reset(false),
	button(false),
	image(false),
	hidden(false);

	private InputType(boolean text_input) {
		_text_input = text_input;
	}

	/**
	 * @return the type of an INPUT element with the given type attribute
	 */
	private static InputType forAttribute(String type_attribute) {
		if (type_attribute == null) return text;
		String name = type_attribute.trim().toLowerCase().replace('-', '_');
		for (InputType type : values()) {
			if (type.name().equals(name)) return type;
		}
		return text;
	}

	/**
	 * @return true for a TEXTAREA, and for an INPUT whose type takes typed text
	 */
	public static boolean isTextInput(Element element) {
		String tag = element.getTagName();
		if (ElementTag.TEXTAREA.equals(tag)) return true;
		if (ElementTag.INPUT.equals(tag)) {
			return forAttribute(element.attributes.get("type"))._text_input;
		}
		return false;
	}

	private final boolean _text_input;
}
