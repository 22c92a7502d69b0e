package com.dalvinia.trainer.playback.datasource2.url;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * An absolute URL assembled from a protocol ("http://" or "https://"), a host and port, and a
 * path with query.
 */
public class UrlDataSource<T> extends CompoundDataSource<T>
{
	public UrlDataSource(DataSourceInitializer init, DataSource<T> protocol, DataSource<T> host_port, DataSource<T> path)
	{
		super(init);
		_protocol = protocol;
		_host_port = host_port;
		_path = path;
	}

	private UrlDataSource(DataSourceMetaData metadata, DataSource<T> protocol, DataSource<T> host_port, DataSource<T> path)
	{
		super(metadata);
		_protocol = protocol;
		_host_port = host_port;
		_path = path;
	}

	public DataSource<T> getProtocolSource()
	{
		return _protocol;
	}

	public DataSource<T> getHostPortSource()
	{
		return _host_port;
	}

	public DataSource<T> getPathSource()
	{
		return _path;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		_protocol.assemble(assembler, into);
		_host_port.assemble(assembler, into);
		_path.assemble(assembler, into);
	}

	@Override
	public List<DataSource<T>> getSources()
	{
		return Arrays.asList(_protocol, _host_port, _path);
	}

	@Override
	protected CompoundDataSource<T> copyWithSources(List<DataSource<T>> sources)
	{
		return new UrlDataSource<T>(getMetaData(), sources.get(0), sources.get(1), sources.get(2));
	}

	@Override
	public String toString()
	{
		return String.valueOf(_protocol) + _host_port + _path;
	}

	private final DataSource<T> _protocol;
	private final DataSource<T> _host_port;
	private final DataSource<T> _path;
	private static final long serialVersionUID = 1L;
}
