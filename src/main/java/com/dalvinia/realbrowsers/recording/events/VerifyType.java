package com.dalvinia.realbrowsers.recording.events;

/**
 * The kinds of verification the user can add while recording. The names are the "verify_type"
 * values of add_verify events.
 */
public enum VerifyType {
	page_title,
	page_url,
	element_text,
	element_exists,
	element_visible,
	element_clickable,
	selection_on_page,
	selection_in_element,
	selection_equals_element,
	field_value,
	field_selected,
	field_not_selected
}
