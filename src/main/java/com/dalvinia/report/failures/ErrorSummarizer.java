package com.dalvinia.report.failures;

import com.aldelix.util.Error;

/**
 * Decides which errors are reported together: errors with the same summary form one group.
 */
public interface ErrorSummarizer {

	/** Groups errors by their description. */
	ErrorSummarizer BY_DESCRIPTION = error -> error.getDescription() == null ? "" : error.getDescription();

	/** Returns the summary (group key and title) of the error. */
	String summarize(Error error);
}
