/*
 * Wraps the metric set of one HTTP transaction and reaches the test analysis and the testcase
 * through its owning page. From these it looks up the transaction's duration goal in the testcase,
 * and then the analysis methods the test uses for that goal.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.net.http.HttpTransaction;

import java.util.List;

/**
 * Analysis of one transaction of a web page.
 */
public class TransactionAnalysisFacade extends LoadtestPartAnalysisFacade {

	public TransactionAnalysisFacade(TransactionMetricSetDefinition def, IMetricSet set, PageAnalysisFacade page) {
		super(def, set);
		_def = def;
		_page = page;
	}

	public HttpTransaction getTransaction() {
		return _def.getTransaction();
	}

	@Override
	public LoadtestAnalysisFacade getTestAnalysis() {
		return _page.getTestAnalysis();
	}

	/** The HTTP testcase the transaction belongs to. */
	public HTTPTestCase getTestcaseObject() {
		// The page's testcase is cast to HTTPTestCase, so a testcase of any other kind makes this
		// throw ClassCastException, as do getDurationGoal and getAnalysisMethods, which call it.
		return (HTTPTestCase) _page.getTestcase();
	}

	public TransactionDurationGoal getDurationGoal() {
		return getTestcaseObject().getTransactionDurationGoal(getTransaction());
	}

	/** The analysis methods the transaction is checked with. */
	public List<PerformanceAnalyzer> getAnalysisMethods() {
		return getTestAnalysis().getTransactionAnalysisMethods(getDurationGoal());
	}

	private final TransactionMetricSetDefinition _def;
	private final PageAnalysisFacade _page;
}
