/*
 * Judges only the first element the locator finds, taken from the list ElementCondition fetches on
 * each check. The description is a localized text filled in with the locator.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * Holds when the element is in the page and displayed.
 */
public class ElementVisibleCondition extends ElementCondition {

	public ElementVisibleCondition(ElementLocator locator) {
		super(locator);
	}

	@Override
	protected boolean isSatisfied(List<WebElement> elements) {
		// An empty list fails here before get(0) is reached.
		return !elements.isEmpty() && elements.get(0).isDisplayed();
	}

	@Override
	public String toString() {
		return TextFactory.getText("ElementVisibleCondition.description", getLocator());
	}

	private static final long serialVersionUID = 1L;
}
