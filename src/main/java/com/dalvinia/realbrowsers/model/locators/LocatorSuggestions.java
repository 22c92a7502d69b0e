package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.realbrowsers.model.locators.ElementLocator.Strategy;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests locators for a recorded element, the most dependable first: id, name, link text, an
 * XPath on the element's text, and always last an XPath through its ancestors.
 */
public class LocatorSuggestions {

	private LocatorSuggestions() {
	}

	/**
	 * @return the suggested locators, best first; never empty
	 */
	public static List<ElementLocator> suggestLocators(Element element) {
		List<ElementLocator> locators = new ArrayList<ElementLocator>();
		String tag = element.getTagName() == null ? "*" : element.getTagName().toLowerCase();

		String id = element.attributes.get("id");
		if (!isBlank(id)) {
			locators.add(new ElementLocator(Strategy.ID, id));
		}

		String name = element.attributes.get("name");
		if (!isBlank(name)) {
			String value = element.attributes.get("value");
			String type = element.attributes.get("type");
			if (("radio".equalsIgnoreCase(type) || "checkbox".equalsIgnoreCase(type)) && value != null) {
				// buttons of one group share the name; the value tells them apart
				locators.add(new ElementLocator(Strategy.XPATH,
					"//" + tag + "[@name=" + literal(name) + " and @value=" + literal(value) + "]"));
			} else {
				locators.add(new ElementLocator(Strategy.NAME, name));
			}
		}

		String text = element.text == null ? null : element.text.trim().replaceAll("\\s+", " ");
		if (ElementTag.A.equals(element.getTagName()) && !isBlank(text)) {
			locators.add(new ElementLocator(Strategy.LINK_TEXT, text));
		}
		if (!isBlank(text) && !ElementTag.SELECT.equals(element.getTagName())) {
			locators.add(new ElementLocator(Strategy.XPATH, "//" + tag + "[normalize-space(.)=" + literal(text) + "]"));
		}

		locators.add(new ElementLocator(Strategy.XPATH, buildPath(element)));
		return locators;
	}

	/**
	 * An XPath through the element's ancestors, each step narrowed by a stable attribute when it has
	 * one; it starts from the nearest ancestor with an id.
	 */
	private static String buildPath(Element element) {
		StringBuilder path = new StringBuilder();
		Element current = element;
		while (current != null) {
			String tag = current.getTagName() == null ? "*" : current.getTagName().toLowerCase();
			String id = current.attributes.get("id");
			if (!isBlank(id)) {
				path.insert(0, "//" + tag + "[@id=" + literal(id) + "]");
				return path.toString();
			}
			String step = tag + predicate(current);
			if (current.parentElement == null) {
				path.insert(0, "//" + step);
			} else {
				path.insert(0, "/" + step);
			}
			current = current.parentElement;
		}
		return path.toString();
	}

	private static String predicate(Element element) {
		for (String attribute : STABLE_ATTRIBUTES) {
			String value = element.attributes.get(attribute);
			if (!isBlank(value)) return "[@" + attribute + "=" + literal(value) + "]";
		}
		return "";
	}

	/**
	 * @return value as an XPath string literal
	 */
	private static String literal(String value) {
		if (value.indexOf('\'') < 0) return "'" + value + "'";
		if (value.indexOf('"') < 0) return "\"" + value + "\"";
		return "concat('" + value.replace("'", "', \"'\", '") + "')";
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static final String[] STABLE_ATTRIBUTES = { "name", "type", "class", "href", "src", "title", "alt" };
}
