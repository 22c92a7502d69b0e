package com.dalvinia.realbrowsers.recording.events;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event sent by the browser recording extension, parsed from its JSON form:
 * {"type":"click", "url":"...", "title":"...", "transitionType":"link",
 * "transitionQualifiers":["from_address_bar"], "verify_type":"page_title", "verify_text":"...",
 * "target_element":{...}, "frame_element":{...}}
 * The elements are in the form described by {@link Element}. frame_element describes the frame
 * (in the top document) that the target element is in; it is absent for the top document.
 */
public class RecordedBrowserEvent implements Serializable {

	/** what happened */
	public BrowserEventType type;
	/** the url of the page (or of the navigation) */
	public String url;
	/** the title of the page */
	public String title;
	/** for navigations: how it was started (link, typed, auto_bookmark, generated, keyword, reload, ...) */
	public String transitionType;
	/** for navigations: further details (forward_back, from_address_bar, client_redirect, ...) */
	public List<String> transitionQualifiers = new ArrayList<String>();
	/** the JSON text the event was parsed from */
	public String event_source;
	/** for add_verify: the name of a {@link VerifyType} */
	public String verify_type;
	/** for add_verify: the text selected by the user */
	public String verify_text;
	/** the element the event happened on, or null */
	public Element target_element;
	/** the frame element holding target_element, null in the top document */
	public Element frame_element;
	/** when the event was received, in milliseconds since 1970 */
	public long received_time = System.currentTimeMillis();

	/**
	 * @throws IOException if the text is not an event object or names no known event type
	 */
	public static RecordedBrowserEvent parseEvent(String json_text) throws IOException {
		if (json_text == null) throw new IOException("no event content");
		try {
			JSONObject json = new JSONObject(json_text);
			RecordedBrowserEvent event = new RecordedBrowserEvent();
			event.event_source = json_text;
			String type = json.optString("type", null);
			try {
				event.type = BrowserEventType.valueOf(type);
			} catch (RuntimeException e) {
				throw new IOException("unknown event type: " + type);
			}
			event.url = json.optString("url", null);
			event.title = json.optString("title", null);
			event.transitionType = json.optString("transitionType", null);
			JSONArray qualifiers = json.optJSONArray("transitionQualifiers");
			if (qualifiers != null) {
				for (int i = 0; i < qualifiers.length(); i++) {
					event.transitionQualifiers.add(qualifiers.optString(i));
				}
			}
			event.verify_type = json.optString("verify_type", null);
			event.verify_text = json.optString("verify_text", null);
			event.target_element = Element.parse(json.optJSONObject("target_element"));
			event.frame_element = Element.parse(json.optJSONObject("frame_element"));
			return event;
		} catch (JSONException e) {
			throw new IOException("invalid event content: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the element the event happened on, or null
	 */
	public Element getElement() {
		return target_element;
	}

	/**
	 * @return the id of this event, unique within a recording
	 */
	public String getId() {
		return _id;
	}

	@Override
	public String toString() {
		return event_source;
	}

	private final String _id = UUID.randomUUID().toString();

	private static final long serialVersionUID = 1L;
}
