package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * The request target of a request line, taken from the URL of the request: the whole URL when
 * the request is sent to a proxy, else its path and query.
 */
public class RequestLineUrlPathSource<T> extends CompoundDataSource<T>
{
	public RequestLineUrlPathSource(DataSourceInitializer init, DataSource<T> url_source, boolean proxified)
	{
		super(init);
		_url_source = url_source;
		_proxified = proxified;
	}

	private RequestLineUrlPathSource(DataSourceMetaData metadata, DataSource<T> url_source, boolean proxified)
	{
		super(metadata);
		_url_source = url_source;
		_proxified = proxified;
	}

	public boolean isProxified()
	{
		return _proxified;
	}

	public DataSource<T> getUrlSource()
	{
		return _url_source;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		if (_proxified)
		{
			_url_source.assemble(assembler, into);
			return;
		}
		String url = DataSourceAssembler.getValueAsString(assembler, _url_source);
		into.add(ByteBuffer.wrap(new UrlParts(url)._path.getBytes(HttpConstants.getDefaultHeaderCharset())));
	}

	@Override
	public List<DataSource<T>> getSources()
	{
		return Collections.singletonList(_url_source);
	}

	@Override
	protected CompoundDataSource<T> copyWithSources(List<DataSource<T>> sources)
	{
		return new RequestLineUrlPathSource<T>(getMetaData(), sources.get(0), _proxified);
	}

	@Override
	public String toString()
	{
		return (_proxified ? "{url " : "{path of ") + _url_source + "}";
	}

	private final DataSource<T> _url_source;
	private final boolean _proxified;
	private static final long serialVersionUID = 1L;
}
