package com.aldelix.trainer.model;

import com.dalvinia.net.http.io.TransactionListener;

/**
 * Something that produces a testcase while it runs (the recorder, the replayer).
 */
public interface TestcaseFactory
{
	/**
	 * Returns the testcase being produced, or null when the factory is not running.
	 */
	HTTPTestCase getCurrentTestcase();

	void addFactoryListener(TestcaseFactoryListener listener);

	void removeFactoryListener(TestcaseFactoryListener listener);

	/**
	 * The listener is told about the transactions of the testcase as they happen.
	 */
	void addTransactionListener(TransactionListener listener);

	void removeTransactionListener(TransactionListener listener);
}
