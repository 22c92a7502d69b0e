/*
 * Walks every profile entry and page of a test analysis, skips browser steps, and buckets each
 * transaction by the hostname recorded in its request. For each bucket it sums completions,
 * failures and total size over all samples of the transactions' metric sets. analyzeHosts creates
 * the instances through the package-private constructor and passes each transaction to add once.
 * The totals only grow as transactions arrive.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The transactions of a test grouped by the host they were sent to, with their combined counts.
 */
public class HostAnalysisFacade {

	HostAnalysisFacade(String host) {
		_host = host;
	}

	/** Groups the transactions of every page of the test by host, in order of first use. */
	public static List<HostAnalysisFacade> analyzeHosts(LoadtestAnalysisFacade test) {
		// A LinkedHashMap keeps hosts in the order they are first met, so the returned list
		// follows entry, page and transaction order rather than hash order.
		Map<String, HostAnalysisFacade> hosts = new LinkedHashMap<String, HostAnalysisFacade>();
		for (ProfileEntryAnalysisFacade entry : test.getProfileEntries()) {
			for (PageStepAnalysisFacade page : entry.getPages()) {
				if (!(page instanceof PageAnalysisFacade))
					continue;
				for (TransactionAnalysisFacade txn : ((PageAnalysisFacade) page).getTransactions()) {
					// A missing transaction, request or recorded hostname all fall into one bucket
					// keyed by the empty string, so no transaction is dropped.
					String host = null;
					if (txn.getTransaction() != null && txn.getTransaction().getRequest() != null)
						host = txn.getTransaction().getRequest().getRecordedHostname();
					if (host == null)
						host = "";
					HostAnalysisFacade analysis = hosts.get(host);
					if (analysis == null) {
						analysis = new HostAnalysisFacade(host);
						hosts.put(host, analysis);
					}
					analysis.add(txn);
				}
			}
		}
		return new ArrayList<HostAnalysisFacade>(hosts.values());
	}

	private void add(TransactionAnalysisFacade txn) {
		_transactions.add(txn);
		TransactionMetricSetDefinition def = (TransactionMetricSetDefinition) txn.getSetDefinition();
		IMetricSet set = txn.getMetricSet();
		// The transaction is listed before this check, so one without a metric set still counts in
		// getNumberTransactions while leaving the totals unchanged.
		if (set == null)
			return;
		// Indexes are looked up once per transaction. A metric absent from the definition yields a
		// negative index, which longValue turns into 0 for every sample.
		int completions = def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS);
		int failures = def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
		int size = def.findDefinitionIndex(PredefinedMetricDefinition.SIZE_TOTAL);
		for (ISample sample : set.getSampleList()) {
			_completions += longValue(sample, completions);
			_failures += longValue(sample, failures);
			_bytes += longValue(sample, size);
		}
	}

	/**
	 * Null or non-numeric values count as 0, and fractional values are truncated by longValue: for
	 * example, 2.9 adds 2.
	 */
	private static long longValue(ISample sample, int index) {
		Object value = index < 0 ? null : sample.getMetric(index);
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public String getHost() {
		return _host;
	}

	public List<TransactionAnalysisFacade> getTransactions() {
		return _transactions;
	}

	public int getNumberTransactions() {
		return _transactions.size();
	}

	/** Transactions to the host completed during the test. */
	public long getCompletions() {
		return _completions;
	}

	/** Transactions to the host that failed during the test. */
	public long getFailures() {
		return _failures;
	}

	/** Bytes received from the host during the test. */
	public long getBytes() {
		return _bytes;
	}

	private final String _host;
	private final List<TransactionAnalysisFacade> _transactions = new ArrayList<TransactionAnalysisFacade>();
	private long _completions = 0;
	private long _failures = 0;
	private long _bytes = 0;
}
