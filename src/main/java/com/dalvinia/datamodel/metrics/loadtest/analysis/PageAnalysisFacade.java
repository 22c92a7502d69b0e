/*
 * Wraps a page's metric definition and creates one TransactionAnalysisFacade per measured
 * transaction, taking each set from the shared set map. The list is built on the first request and
 * reused afterwards. Each child points back to this page so it can reach the testcase and the test
 * analysis.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.net.WebPage;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Analysis of one web page and of its transactions.
 */
public class PageAnalysisFacade extends PageStepAnalysisFacade {

	public PageAnalysisFacade(PageMetricSetDefinition def, IMetricSet set, MetricSetMap sets, ProfileEntryAnalysisFacade entry) {
		super(def, set, entry);
		_def = def;
		_sets = sets;
	}

	public WebPage getPage() {
		return _def.getPage();
	}

	/** The transactions of the page that metrics were collected for, in page order. */
	public List<TransactionAnalysisFacade> getTransactions() {
		if (_transactions == null) {
			List<TransactionAnalysisFacade> transactions = new ArrayList<TransactionAnalysisFacade>();
			for (TransactionMetricSetDefinition txn_def : _def.getTransactionDefinitions()) {
				// Transaction definitions without metrics are left out, so the list can be shorter
				// than the page's transaction definitions, and its positions need not match
				// theirs.
				if (txn_def.getNumberDefinitions() == 0)
					continue;
				transactions.add(new TransactionAnalysisFacade(txn_def, _sets.getSet(txn_def.getSetId()), this));
			}
			_transactions = transactions;
		}
		return _transactions;
	}

	private final PageMetricSetDefinition _def;
	private final MetricSetMap _sets;
	private List<TransactionAnalysisFacade> _transactions;
}
