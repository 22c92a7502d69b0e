package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;

import java.util.ArrayList;
import java.util.List;

/**
 * The metrics of one web page, with one nested definition per transaction of the page.
 */
public class PageMetricSetDefinition extends PageStepMetricSetDefinition {

	public PageMetricSetDefinition(int set_id, WebPage page) {
		super(set_id);
		_page = page;
	}

	public WebPage getPage() {
		return _page;
	}

	/** Returns the live list of transaction definitions. */
	public List<TransactionMetricSetDefinition> getTransactionDefinitions() {
		return _transactions;
	}

	@Override
	public List<TransactionMetricSetDefinition> getSubsets() {
		return _transactions;
	}

	private final WebPage _page;
	private final ArrayList<TransactionMetricSetDefinition> _transactions = new ArrayList<TransactionMetricSetDefinition>();

	private static final long serialVersionUID = 1L;
}
