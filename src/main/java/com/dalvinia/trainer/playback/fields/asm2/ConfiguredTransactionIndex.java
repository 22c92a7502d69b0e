package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indexes, in transaction order, the user variables that the extractors already configured on
 * the transactions assign, so that detectors can tell where a variable gets its value. Indexing
 * runs on one thread while detectors read the index on others.
 */
public class ConfiguredTransactionIndex
{
	/**
	 * Indexes the extractors of a transaction; called for each transaction in order.
	 */
	public void indexTransaction(TransactionCursor cursor, HttpTransaction txn)
	{
		HttpExtractorList extractors = txn.getExtractors();
		synchronized (_assignments)
		{
			for (int i = 0; i < extractors.size(); i++)
			{
				HttpExtractor extractor = extractors.getExtractor(i);
				for (String variable : extractor.getUserVariableNames())
				{
					List<TransactionCursor> cursors = _assignments.get(variable);
					if (cursors == null)
					{
						cursors = new ArrayList<TransactionCursor>(2);
						_assignments.put(variable, cursors);
					}
					cursors.add(cursor);
				}
			}
		}
	}

	private final Map<String, List<TransactionCursor>> _assignments = new HashMap<String, List<TransactionCursor>>();
}
