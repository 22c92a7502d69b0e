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
 * The host (with port, when the URL names one) of a URL; the value of a Host header that follows
 * the URL of its request.
 */
public class UrlHostPortSource<T> extends CompoundDataSource<T>
{
	public UrlHostPortSource(DataSourceInitializer init, DataSource<T> url_source)
	{
		super(init);
		_url_source = url_source;
	}

	private UrlHostPortSource(DataSourceMetaData metadata, DataSource<T> url_source)
	{
		super(metadata);
		_url_source = url_source;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		if (_url_source instanceof UrlDataSource)
		{
			((UrlDataSource<T>) _url_source).getHostPortSource().assemble(assembler, into);
			return;
		}
		String url = DataSourceAssembler.getValueAsString(assembler, _url_source);
		into.add(ByteBuffer.wrap(new UrlParts(url)._host_port.getBytes(HttpConstants.getDefaultHeaderCharset())));
	}

	@Override
	public List<DataSource<T>> getSources()
	{
		return Collections.singletonList(_url_source);
	}

	@Override
	protected CompoundDataSource<T> copyWithSources(List<DataSource<T>> sources)
	{
		return new UrlHostPortSource<T>(getMetaData(), sources.get(0));
	}

	@Override
	public String toString()
	{
		return "{host of " + _url_source + "}";
	}

	private final DataSource<T> _url_source;
	private static final long serialVersionUID = 1L;
}
