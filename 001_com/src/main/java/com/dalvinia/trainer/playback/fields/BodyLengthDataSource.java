package com.dalvinia.trainer.playback.fields;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * The value of the Content-Length header of a request whose body is assembled from sources: the
 * number of bytes the body source produces.
 */
final class BodyLengthDataSource extends CompoundDataSource<Http>
{
	BodyLengthDataSource(DataSourceInitializer init, DataSource<Http> body)
	{
		super(init);
		_body = body;
	}

	private BodyLengthDataSource(DataSourceMetaData metadata, DataSource<Http> body)
	{
		super(metadata);
		_body = body;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		int length = _body == null ? 0 : assembleToBuffer(assembler, _body).remaining();
		into.add(ByteBuffer.wrap(Integer.toString(length).getBytes(HttpConstants.getDefaultHeaderCharset())));
	}

	@Override
	public List<DataSource<Http>> getSources()
	{
		return Collections.singletonList(_body);
	}

	@Override
	protected CompoundDataSource<Http> copyWithSources(List<DataSource<Http>> sources)
	{
		return new BodyLengthDataSource(getMetaData(), sources.get(0));
	}

	@Override
	public String toString()
	{
		return "{length of body}";
	}

	private final DataSource<Http> _body;
	private static final long serialVersionUID = 1L;
}
