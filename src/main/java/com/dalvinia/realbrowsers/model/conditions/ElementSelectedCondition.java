package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * Holds when the element (option, checkbox or radio button) is selected, or, when inverted, when it
 * is in the page and not selected.
 */
public class ElementSelectedCondition extends ElementCondition {

	public ElementSelectedCondition(ElementLocator locator) {
		super(locator);
	}

	public void setInverted(boolean inverted) {
		_inverted = inverted;
	}

	@Override
	protected boolean isSatisfied(List<WebElement> elements) {
		if (elements.isEmpty()) return false;
		return elements.get(0).isSelected() != _inverted;
	}

	@Override
	public String toString() {
		if (_inverted) return TextFactory.getText("ElementSelectedCondition.not_selected_description", getLocator());
		return TextFactory.getText("ElementSelectedCondition.description", getLocator());
	}

	private boolean _inverted = false;

	private static final long serialVersionUID = 1L;
}
