package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.net.http.HttpTransaction;

import java.util.List;

/**
 * Analysis of one transaction of a web page.
 */
public class TransactionAnalysisFacade extends MetricSetAnalysisFacade {

	public TransactionAnalysisFacade(TransactionMetricSetDefinition def, IMetricSet set, PageAnalysisFacade page) {
		super(def, set);
		_def = def;
		_page = page;
	}

	public HttpTransaction getTransaction() {
		return _def.getTransaction();
	}

	public PageAnalysisFacade getPageAnalysis() {
		return _page;
	}

	public LoadtestAnalysisFacade getTestAnalysis() {
		return _page.getTestAnalysis();
	}

	/** The HTTP testcase the transaction belongs to. */
	public HTTPTestCase getTestcaseObject() {
		return (HTTPTestCase) _page.getTestcase();
	}

	public TransactionDurationGoal getDurationGoal() {
		return getTestcaseObject().getTransactionDurationGoal(getTransaction());
	}

	/** The analysis methods the transaction is checked with. */
	public List<PerformanceAnalyzer> getAnalysisMethods() {
		return getTestAnalysis().getTransactionAnalysisMethods(getDurationGoal());
	}

	public MetricSetDefinition getUserLevelMetricSetDefinition() {
		if (_userlevel_def == null)
			initUserLevelMetrics();
		return _userlevel_def;
	}

	public IMetricSet getUserLevelMetricSet() {
		if (_userlevel_set == null)
			initUserLevelMetrics();
		return _userlevel_set;
	}

	private void initUserLevelMetrics() {
		_userlevel_def = new MetricSetDefinition(0, _def);
		_userlevel_set = new UserLevelMergedMetricSetFactory(getTestAnalysis().getAnalysisUserLevels())
				.createMergedMetricSet(_userlevel_def, getMetricSet(), getTestAnalysis().getResult());
	}

	private final TransactionMetricSetDefinition _def;
	private final PageAnalysisFacade _page;
	private MetricSetDefinition _userlevel_def;
	private IMetricSet _userlevel_set;
}
