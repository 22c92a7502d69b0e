package com.dalvinia.report.testcase;

import com.aldelix.trainer.model.HTTPTestCase;

/**
 * Report view of an HTTP testcase.
 */
public class TestcaseReportModel {

	public TestcaseReportModel(HTTPTestCase testcase) {
		_testcase = testcase;
	}

	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	public String getName() {
		return _testcase.getName();
	}

	public int getNumberPages() {
		return _testcase.getNumberPages();
	}

	/** Total size of the recorded content in bytes. */
	public long getSize() {
		return _testcase.getSize();
	}

	private final HTTPTestCase _testcase;
}
