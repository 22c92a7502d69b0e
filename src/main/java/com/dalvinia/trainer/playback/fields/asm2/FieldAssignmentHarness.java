package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a configuration detector over the fields of the requests of a testcase. It provides the
 * detectors with the field facades of the requests and with iterators over the transactions that
 * may be the source of a field's value.
 */
public abstract class FieldAssignmentHarness
{
	protected FieldAssignmentHarness(FieldConfigurationDetector detector, ParserRegistry registry, HTTPTestCase testcase)
	{
		if (testcase == null)
			throw new NullPointerException("testcase");
		_detector = detector;
		_registry = registry == null ? ParserRegistry.getGlobalParserRegistry() : registry;
		_testcase = testcase;

		List<TransactionCursor> cursors = new ArrayList<TransactionCursor>();
		List<HttpTransaction> transactions = new ArrayList<HttpTransaction>();
		TransactionIterator iterator = new TransactionIterator(testcase);
		while (iterator.next())
		{
			cursors.add(iterator.getCursor());
			transactions.add(iterator.getTransaction());
		}
		_cursors = Collections.unmodifiableList(cursors);
		_transactions = Collections.unmodifiableList(transactions);
		_progress_listener = new ConcurrentStepProgressListener(transactions.size());
	}

	/**
	 * Returns the field facade of the request of a transaction (the same facade for every call).
	 */
	public HttpRequestFieldFacade getRequestField(HttpTransaction txn)
	{
		synchronized (_request_fields)
		{
			HttpRequestFieldFacade field = _request_fields.get(txn);
			if (field == null)
			{
				field = new HttpRequestFieldFacade(txn, _registry);
				_request_fields.put(txn, field);
			}
			return field;
		}
	}

	/**
	 * Returns an iterator over the transactions of the testcase that starts at the field's
	 * transaction.
	 */
	public AssignmentProspectIterator createProspectIterator(FieldSource fieldsource)
	{
		AssignmentProspectIterator iterator = new AssignmentProspectIterator(_cursors, _transactions, -1);
		if (fieldsource.getCursor() != null)
			iterator.seek(fieldsource.getCursor());
		return iterator;
	}

	/**
	 * Returns the best confidence the detector can give.
	 */
	public AssignmentConfidence getMaxConfidence()
	{
		return _detector == null ? null : _detector.getMaximumConfidence();
	}

	/**
	 * Lets the detector offer its assignments for the field to the collector.
	 */
	protected void collectAssignments(FieldSource fieldsource, AssignmentCollector collector, ConfiguredTransactionIndex index)
	{
		if (_detector != null)
			_detector.findAssignments(this, fieldsource, collector, index);
	}

	protected final HTTPTestCase _testcase;
	protected final ConcurrentStepProgressListener _progress_listener;
	private final FieldConfigurationDetector _detector;
	private final ParserRegistry _registry;
	private final List<TransactionCursor> _cursors;
	private final List<HttpTransaction> _transactions;
	private final Map<HttpTransaction, HttpRequestFieldFacade> _request_fields = new IdentityHashMap<HttpTransaction, HttpRequestFieldFacade>();
}
