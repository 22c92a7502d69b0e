package com.dalvinia.realbrowsers.model.locators;

import java.io.Serializable;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Finds an element on a page during playback: by id, name, link text, CSS selector or XPath.
 */
public class ElementLocator implements Serializable {

	public enum Strategy {
		ID("id"),
		NAME("name"),
		LINK_TEXT("link"),
		CSS_SELECTOR("css"),
		XPATH("xpath");

		private Strategy(String prefix) {
			_prefix = prefix;
		}

		private final String _prefix;
	}

	public ElementLocator(Strategy strategy, String value) {
		_strategy = strategy;
		_value = value;
	}

	/**
	 * @return the Selenium locator for this locator
	 */
	public By toBy() {
		switch (_strategy) {
			case ID:
				return By.id(_value);
			case NAME:
				return By.name(_value);
			case LINK_TEXT:
				return By.linkText(_value);
			case CSS_SELECTOR:
				return By.cssSelector(_value);
			case XPATH:
			default:
				return By.xpath(_value);
		}
	}

	/**
	 * @return the first matching element
	 * @throws org.openqa.selenium.NoSuchElementException if there is none
	 */
	public WebElement findElement(SearchContext context) {
		return context.findElement(toBy());
	}

	/**
	 * @return all matching elements, possibly none
	 */
	public List<WebElement> findElements(SearchContext context) {
		return context.findElements(toBy());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ElementLocator)) return false;
		ElementLocator other = (ElementLocator)o;
		return _strategy == other._strategy && _value.equals(other._value);
	}

	@Override
	public int hashCode() {
		return _strategy.hashCode() * 31 + _value.hashCode();
	}

	@Override
	public String toString() {
		return _strategy._prefix + "=" + _value;
	}

	private final Strategy _strategy;
	private final String _value;

	private static final long serialVersionUID = 1L;
}
