/*
 * Binds a metric set id to the HTTP transaction it measures; the transaction is stored as given,
 * without a null check, and cannot be replaced afterwards.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;

/**
 * The metrics of one HTTP transaction of a page.
 */
public class TransactionMetricSetDefinition extends MetricSetDefinition {

	public TransactionMetricSetDefinition(int set_id, HttpTransaction txn) {
		super(set_id);
		_transaction = txn;
	}

	public HttpTransaction getTransaction() {
		return _transaction;
	}

	private final HttpTransaction _transaction;

	private static final long serialVersionUID = 1L;
}
