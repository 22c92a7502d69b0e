package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.ContentLengthDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Ties a binary field to the region of its request's data sources that produces it: a part of
 * the transaction's {@link RequestDataSource} and the offsets of the field in the recorded value of
 * that part. Reading the field's source looks at the replacements configured for the part;
 * setting it replaces the region and stores the new request source in the transaction.
 */
final class FieldSourceBinding
{
	/**
	 * The parts of a request source that fields are found in.
	 */
	enum Part
	{
		/** The whole URL the request is sent to. */
		URL,
		/** The path and query of the URL. */
		URL_PATH,
		START_LINE,
		HEADERS,
		BODY
	}

	/**
	 * Binds the whole of a part.
	 */
	FieldSourceBinding(HttpTransaction txn, Part part, int part_length)
	{
		this(txn, part, part_length, 0, part_length);
	}

	private FieldSourceBinding(HttpTransaction txn, Part part, int part_length, int start, int end)
	{
		if (txn == null)
			throw new NullPointerException("txn");
		_txn = txn;
		_part = part;
		_part_length = part_length;
		_start = start;
		_end = end;
	}

	/**
	 * Returns the binding of a region inside this one; offset is relative to the start of this
	 * region.
	 */
	FieldSourceBinding region(int offset, int length)
	{
		if (offset < 0 || length < 0 || _start + offset + length > _end)
			throw new IllegalArgumentException("region " + offset + "+" + length + " outside " + this);
		return new FieldSourceBinding(_txn, _part, _part_length, _start + offset, _start + offset + length);
	}

	HttpTransaction getTransaction()
	{
		return _txn;
	}

	/**
	 * Returns the source that produces the region: the source configured for exactly the region,
	 * a source of the recorded bytes (with any replacements inside the region) when nothing is
	 * configured for it, or null when the region lies within or across a region that another
	 * source produces.
	 *
	 * @param recorded the recorded bytes of the region
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	DataSource getCurrentSource(byte[] recorded)
	{
		synchronized (_txn)
		{
			RequestDataSource request = _txn.getRequestDataSource();
			if (_part == Part.URL)
				return request.getUrlSource();

			DataSource<Http> container = getContainer(request);
			if (container == null)
				return null;

			if (container instanceof RegionReplacerDataSource)
			{
				RegionReplacerDataSource<Http> regions = (RegionReplacerDataSource<Http>) container;
				List<RegionReplacerDataSource.Replacement<Http>> inner = new ArrayList<RegionReplacerDataSource.Replacement<Http>>();
				for (RegionReplacerDataSource.Replacement<Http> r : regions.getReplacements())
				{
					if (r.getOffset() == _start && r.getEnd() == _end)
						return r.getDataSource();
					if (r.getOffset() >= _start && r.getEnd() <= _end)
						inner.add(r);
					else if (r.getOffset() < _end && _start < r.getEnd())
						return null;
				}
				if (inner.isEmpty())
					return createRecordedSource(recorded);
				if (_start == 0 && _end == _part_length)
					return container;
				// the recorded bytes with the replacements inside the region
				RegionReplacerDataSource<Http> result = new RegionReplacerDataSource<Http>(
						DataSourceInitializer.createAutomaticContext(), createRecordedSource(recorded));
				for (RegionReplacerDataSource.Replacement<Http> r : inner)
					result = result.replaceRegion(r.getOffset() - _start, r.getEnd() - _start, r.getDataSource(),
												  DataSourceReplacementConflictHandler.REPLACE_ALL);
				return result;
			}
			if (_start == 0 && _end == _part_length)
				return container;
			if (container instanceof ConstantDataSource)
				return createRecordedSource(recorded);
			return null;
		}
	}

	/**
	 * Makes the source produce the region during playback.
	 *
	 * @throws DataSourceReplacementException if sources already configured conflict with it
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void setSource(DataSource source, DataSourceReplacementConflictHandler handler)
	{
		if (handler == null)
			handler = DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH;
		synchronized (_txn)
		{
			RequestDataSource request = _txn.getRequestDataSource();
			DataSourceReplacementContext<Http> context = new DataSourceReplacementContext<Http>(handler);
			if (_part == Part.URL)
			{
				context.substitueReplacement(request.getUrlSource(), source);
			}
			else
			{
				DataSource<Http> container = getContainer(request);
				if (container == null)
					throw new DataSourceReplacementException("the URL of the request has no separate path");
				DataSource<Http> replaced;
				if (container instanceof RegionReplacerDataSource)
				{
					replaced = ((RegionReplacerDataSource<Http>) container).replaceRegion(_start, _end, source, handler);
				}
				else if (container instanceof ConstantDataSource)
				{
					replaced = new RegionReplacerDataSource<Http>(
							DataSourceInitializer.createDerivedContext(AutomatedDataSourceAuthor.Automatic, container), container)
							.replaceRegion(_start, _end, source, handler);
				}
				else if (_start == 0 && _end == _part_length)
				{
					replaced = source;
				}
				else
				{
					throw new DataSourceReplacementException("the " + _part + " of the request is produced by "
							+ container + "; a part of it cannot be configured");
				}
				context.substitueReplacement(container, replaced);
				if (_part == Part.BODY)
					followBodyLength(request, context, replaced);
			}
			_txn.setRequestDataSource((RequestDataSource) request.replaceReferences(context));
		}
	}

	/**
	 * Makes the Content-Length header of the request follow the length of the new body source,
	 * unless the header has a source of its own already.
	 */
	@SuppressWarnings("unchecked")
	private void followBodyLength(RequestDataSource request, DataSourceReplacementContext<Http> context,
								  DataSource<Http> body)
	{
		HeaderSet headers = _txn.getRequest().getHeaders();
		int index = headers == null ? -1 : headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
		if (index < 0)
			return;
		int start = headers.getHeaderValueStart(index);
		int end = start + headers.getHeaderValueLength(index);
		DataSource<Http> header_source = request.getHeaderSource();
		RegionReplacerDataSource<Http> regions;
		if (header_source instanceof RegionReplacerDataSource)
		{
			regions = (RegionReplacerDataSource<Http>) header_source;
			for (RegionReplacerDataSource.Replacement<Http> r : regions.getReplacements())
				if (r.getOffset() < end && start < r.getEnd())
					return;
		}
		else if (header_source instanceof ConstantDataSource)
			regions = new RegionReplacerDataSource<Http>(
					DataSourceInitializer.createDerivedContext(AutomatedDataSourceAuthor.Automatic, header_source), header_source);
		else
			return;
		context.substitueReplacement(header_source, regions.replaceRegion(start, end,
				new ContentLengthDataSource(DataSourceInitializer.createAutomaticContext(), body),
				DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH));
	}

	private DataSource<Http> getContainer(RequestDataSource request)
	{
		switch (_part)
		{
			case URL_PATH:
				DataSource<Http> url = request.getUrlSource();
				if (url instanceof UrlDataSource)
					return ((UrlDataSource<Http>) url).getPathSource();
				return null;
			case START_LINE:
				return request.getStartLineSource();
			case HEADERS:
				return request.getHeaderSource();
			case BODY:
				return request.getBodySource();
			default:
				return request.getUrlSource();
		}
	}

	/**
	 * Returns a source of recorded bytes.
	 */
	static DataSource<Http> createRecordedSource(byte[] recorded)
	{
		return new ByteArrayDataSource<Http>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
											 recorded);
	}

	@Override
	public String toString()
	{
		return _part + "[" + _start + "-" + _end + "]";
	}

	private final HttpTransaction _txn;
	private final Part _part;
	private final int _part_length;
	private final int _start;
	private final int _end;
}
