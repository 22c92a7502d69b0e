/*
 * Tests presence alone, using the element list ElementCondition fetches on each check. Display and
 * enabled state play no part. The description is a localized text filled in with the locator.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * Holds when the element is in the page, shown or not.
 */
public class ElementExistsCondition extends ElementCondition {

	public ElementExistsCondition(ElementLocator locator) {
		super(locator);
	}

	@Override
	protected boolean isSatisfied(List<WebElement> elements) {
		// One match is enough, and so are several.
		return !elements.isEmpty();
	}

	@Override
	public String toString() {
		return TextFactory.getText("ElementExistsCondition.description", getLocator());
	}

	private static final long serialVersionUID = 1L;
}
