/*
 * Takes the elements ElementCondition fetches on each check and judges the first one alone. The
 * description is a localized text filled in with the locator.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * Holds when the element is in the page, displayed and enabled.
 */
public class ElementClickableCondition extends ElementCondition {

	public ElementClickableCondition(ElementLocator locator) {
		super(locator);
	}

	@Override
	protected boolean isSatisfied(List<WebElement> elements) {
		// The isEmpty test comes first so that get(0) is reached only when at least one element
		// was found. Later matches are ignored.
		return !elements.isEmpty() && elements.get(0).isDisplayed() && elements.get(0).isEnabled();
	}

	@Override
	public String toString() {
		return TextFactory.getText("ElementClickableCondition.description", getLocator());
	}

	private static final long serialVersionUID = 1L;
}
