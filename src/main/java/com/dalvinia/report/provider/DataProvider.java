package com.dalvinia.report.provider;

/**
 * Supplies named values to report templates. A value not found here is looked up in the parent.
 */
public interface DataProvider {

	/** Returns the value with the name, or null. */
	Object get(String name);
}
