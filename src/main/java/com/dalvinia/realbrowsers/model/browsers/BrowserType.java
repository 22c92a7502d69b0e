package com.dalvinia.realbrowsers.model.browsers;

/**
 * The kinds of browser that can run browser testcases.
 */
public enum BrowserType {
	Chrome("Chrome"),
	Firefox("Firefox"),
	InternetExplorer("Internet Explorer"),
	PhantomJS("PhantomJS");

	private BrowserType(String display_name) {
		_display_name = display_name;
	}

	@Override
	public String toString() {
		return _display_name;
	}

	private final String _display_name;
}
