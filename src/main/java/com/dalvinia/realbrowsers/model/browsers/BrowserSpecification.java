package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;

import java.io.Serializable;
import java.util.Collection;

/**
 * Which browser a browser testcase is to run in. It is passed to load engines, so it names the
 * browser by its type (and the name and version of the configured browser it was made from, if
 * any) rather than holding the browser itself.
 */
public class BrowserSpecification implements Serializable {

	/**
	 * A specification for the given configured browser.
	 */
	public BrowserSpecification(Browser browser) {
		_type = browser == null ? null : browser.getType();
		_name = browser == null ? null : browser.getName();
		_version = browser == null ? null : browser.getVersion();
	}

	/**
	 * A specification for any browser of the given type.
	 */
	public BrowserSpecification(BrowserType type) {
		_type = type;
	}

	public BrowserType getType() {
		return _type;
	}

	/**
	 * Finds the configured browser on this system that fits: the same browser (name and version)
	 * if it is configured here, otherwise the default real browser if it has the type, otherwise
	 * the first configured browser of the type.
	 *
	 * @return the browser, or null if none of the type is configured
	 */
	public Browser findSpecifiedBrowser() {
		if (_type == null) return null;
		BrowserConfigurationManager manager = BrowserConfigurationManager.getInstance();
		if (manager.getBrowsers().isEmpty()) {
			manager.autoDetect();
		}
		Collection<Browser> browsers = manager.getBrowsers();
		for (Browser browser : browsers) {
			if (_type.equals(browser.getType()) && _name != null && _name.equals(browser.getName())
					&& (_version == null || _version.equals(browser.getVersion()))) {
				return browser;
			}
		}
		for (Browser browser : browsers) {
			if (_type.equals(browser.getType()) && browser.getIsWebDriverDefault()) {
				return browser;
			}
		}
		for (Browser browser : browsers) {
			if (_type.equals(browser.getType())) {
				return browser;
			}
		}
		return null;
	}

	/**
	 * @return true if a browser available as described by available can run what this
	 * 		specification asks for (a browser of the same type)
	 */
	public boolean isSatisfiedBy(BrowserSpecification available) {
		return _type != null && available != null && _type.equals(available._type);
	}

	public String getDescription() {
		if (_name != null) {
			return _version == null ? _name : _name + " (" + _version + ")";
		}
		return _type == null ? "?" : _type.toString();
	}

	@Override
	public String toString() {
		return getDescription();
	}

	private final BrowserType _type;
	private String _name;
	private String _version;

	private static final long serialVersionUID = 1L;
}
