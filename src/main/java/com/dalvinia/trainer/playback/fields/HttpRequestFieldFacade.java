package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.util.LinkedHashMap;

/**
 * The fields of the request of a transaction: start line, headers, body and the URL the request
 * is sent to. Sources configured for its fields are stored in the transaction's request data
 * source.
 */
public class HttpRequestFieldFacade extends HttpMessageFieldFacade
{
	public HttpRequestFieldFacade(HttpTransaction txn)
	{
		this(txn, ParserRegistry.getGlobalParserRegistry());
	}

	public HttpRequestFieldFacade(HttpTransaction txn, ParserRegistry registry)
	{
		super(txn.getRequest(), registry);
		_transaction = txn;
	}

	public HttpTransaction getTransaction()
	{
		return _transaction;
	}

	/**
	 * Returns the URL the request is sent to, as recorded.
	 */
	public UrlFieldFacade getUrl()
	{
		return new UrlFieldFacade(this, _transaction.getRequest().getFullURL(_transaction.isSecure()));
	}

	/**
	 * Returns the source of the whole request.
	 */
	@Override
	public DataSource getCurrentSource()
	{
		return _transaction.getRequestDataSource();
	}

	@Override
	protected void addComponents(LinkedHashMap<String, FieldFacade> children)
	{
		super.addComponents(children);
		children.put("URL", getUrl());
	}

	@Override
	FieldSourceBinding createPartBinding(FieldSourceBinding.Part part, int part_length)
	{
		return new FieldSourceBinding(_transaction, part, part_length);
	}

	private final HttpTransaction _transaction;
}
