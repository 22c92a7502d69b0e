package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

import java.io.Serializable;

/**
 * The position of a transaction in a testcase: the index of its page and its index within the
 * page. Cursors order by page, then transaction.
 */
public final class TransactionCursor implements Comparable<TransactionCursor>, Serializable
{
	public TransactionCursor(int page_index, int txn_index)
	{
		this.page_index = page_index;
		this.txn_index = txn_index;
	}

	/**
	 * Tests whether the testcase has a transaction at this position.
	 */
	public boolean isValid(HTTPTestCase testcase)
	{
		if (page_index < 0 || txn_index < 0 || page_index >= testcase.getNumberPages())
			return false;
		return txn_index < testcase.getPage(page_index).getTransactions().size();
	}

	/**
	 * Returns the transaction at this position.
	 */
	public HttpTransaction getTransaction(HTTPTestCase testcase)
	{
		WebPage page = testcase.getPage(page_index);
		return page.getTransaction(txn_index);
	}

	@Override
	public int compareTo(TransactionCursor other)
	{
		if (page_index != other.page_index)
			return page_index < other.page_index ? -1 : 1;
		if (txn_index != other.txn_index)
			return txn_index < other.txn_index ? -1 : 1;
		return 0;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof TransactionCursor))
			return false;
		TransactionCursor other = (TransactionCursor) obj;
		return page_index == other.page_index && txn_index == other.txn_index;
	}

	@Override
	public int hashCode()
	{
		return page_index * 4099 + txn_index;
	}

	@Override
	public String toString()
	{
		return "(page " + page_index + ", transaction " + txn_index + ")";
	}

	public final int page_index;
	public final int txn_index;
	private static final long serialVersionUID = 1L;
}
