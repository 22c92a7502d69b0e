package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A field of a request that detectors look for a source for, with the position of its
 * transaction.
 */
public class FieldSource
{
	public FieldSource(FieldFacade field, TransactionCursor cursor)
	{
		if (field == null)
			throw new NullPointerException("field");
		_field = field;
		_cursor = cursor;
	}

	public FieldFacade getField()
	{
		return _field;
	}

	public TransactionCursor getCursor()
	{
		return _cursor;
	}

	/**
	 * Returns the transaction whose request holds the field, or null if the field is not part of
	 * a request.
	 */
	public HttpTransaction getTransaction()
	{
		for (FieldFacade f = _field; f != null; f = f.getParent())
			if (f instanceof HttpRequestFieldFacade)
				return ((HttpRequestFieldFacade) f).getTransaction();
		return null;
	}

	/**
	 * Returns the URL of the request that holds the field.
	 */
	public URL getUrl() throws MalformedURLException
	{
		HttpTransaction txn = getTransaction();
		if (txn == null)
			return null;
		return new URL(txn.getRequest().getFullURL(txn.isSecure()));
	}

	@Override
	public String toString()
	{
		return _field + " at " + _cursor;
	}

	private final FieldFacade _field;
	private final TransactionCursor _cursor;
}
