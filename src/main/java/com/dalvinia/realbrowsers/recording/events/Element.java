package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A DOM element as the recording extension describes it: tag, attributes, text, value, visibility,
 * the options of a SELECT and the chain of parent elements.
 *
 * JSON form: {"tagName":"INPUT", "attributes":{"id":"q", ...}, "text":"...", "value":"...",
 * "visible":true, "options":[{"tagName":"OPTION", "text":"...", "value":"...", "selected":true}],
 * "selectedIndex":0, "parentElement":{...}}
 */
public class Element implements Serializable {

	/** the tag name, upper case */
	public String tagName;
	/** the text content of the element */
	public String text;
	/** the value of a form field */
	public String value;
	/** false when the element was not displayed */
	public boolean visible = true;
	/** true for a selected option, checkbox or radio button */
	public boolean selected = false;
	/** the options of a SELECT, in document order */
	public List<Element> options = new ArrayList<Element>();
	/** the index of the selected option of a SELECT, -1 if none */
	public int selectedIndex = -1;
	/** the parent element, null at the top of the chain */
	public Element parentElement;
	/** the attributes by name */
	public Map<String, String> attributes = new HashMap<String, String>();

	/**
	 * Reads an element from its JSON form; null gives null.
	 */
	static Element parse(JSONObject json) {
		if (json == null) return null;
		Element element = new Element();
		String tag = json.optString("tagName", null);
		element.tagName = tag == null ? null : tag.toUpperCase();
		element.text = json.optString("text", null);
		element.value = json.optString("value", null);
		element.visible = json.optBoolean("visible", true);
		element.selected = json.optBoolean("selected", false);
		element.selectedIndex = json.optInt("selectedIndex", -1);
		JSONObject attributes = json.optJSONObject("attributes");
		if (attributes != null) {
			Iterator<String> names = attributes.keys();
			while (names.hasNext()) {
				String name = names.next();
				element.attributes.put(name, String.valueOf(attributes.get(name)));
			}
		}
		JSONArray options = json.optJSONArray("options");
		if (options != null) {
			for (int i = 0; i < options.length(); i++) {
				Element option = parse(options.optJSONObject(i));
				if (option != null) {
					if (option.tagName == null) option.tagName = ElementTag.OPTION;
					element.options.add(option);
				}
			}
		}
		element.parentElement = parse(json.optJSONObject("parentElement"));
		return element;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * @return the tag name in upper case, compare with the {@link ElementTag} names
	 */
	public String getTagName() {
		return tagName;
	}

	public boolean hasAttribute(String name) {
		return attributes.containsKey(name);
	}

	/**
	 * @return the selected option of a SELECT (by selectedIndex, else the first option marked
	 * 		selected), or null if none
	 */
	public Element getSelectedOption() {
		if (selectedIndex >= 0 && selectedIndex < options.size()) {
			return options.get(selectedIndex);
		}
		for (Element option : options) {
			if (option.selected) return option;
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder description = new StringBuilder("<").append(tagName);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			description.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
		}
		return description.append('>').toString();
	}

	private static final long serialVersionUID = 1L;
}
