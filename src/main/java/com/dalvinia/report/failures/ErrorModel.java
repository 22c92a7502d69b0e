package com.dalvinia.report.failures;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of errors with the same summary, as the report lists them.
 */
public class ErrorModel {

	public ErrorModel(String summary, int max_listed) {
		_summary = summary;
		_max_listed = max_listed;
	}

	void add(Error error) {
		_count++;
		if (!error.isWarningOnly())
			_warnings_only = false;
		if (_max_listed < 0 || _errors.size() < _max_listed)
			_errors.add(error);
	}

	/** The summary the errors share. */
	public String getSummary() {
		return _summary;
	}

	/** Number of errors in the group. */
	public int getCount() {
		return _count;
	}

	/** The errors listed for the group (possibly fewer than the count). */
	public List<Error> getErrors() {
		return Collections.unmodifiableList(_errors);
	}

	public Error getFirstError() {
		return _errors.isEmpty() ? null : _errors.get(0);
	}

	/** Elapsed time of the first error, for display. */
	public String getFirstTime() {
		Error first = getFirstError();
		return first == null ? "" : DateUtil.toDurationString(first.getTime(), 0);
	}

	/** Whether every error of the group is a warning only. */
	public boolean isWarningOnly() {
		return _warnings_only;
	}

	private final String _summary;
	private final int _max_listed;
	private final List<Error> _errors = new ArrayList<Error>();
	private int _count = 0;
	private boolean _warnings_only = true;
}
