package com.dalvinia.report.provider;

/**
 * A data provider that holds no values; ends a chain of providers.
 */
public class NullDataProvider implements DataProvider {

	public NullDataProvider() {
	}

	@Override
	public Object get(String name) {
		return null;
	}
}
