package com.dalvinia.report.failures;

import com.aldelix.util.Error;

/**
 * Selects the errors that are reported.
 */
public interface ErrorFilter {

	boolean accept(Error error);
}
