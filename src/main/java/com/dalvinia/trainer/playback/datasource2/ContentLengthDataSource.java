package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpConstants;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * The value of the Content-Length header of a request: the number of bytes its body source
 * produces, so the header stays right when the body changes (e.g. when a redirect drops it, or
 * when the body is assembled from sources).
 */
public final class ContentLengthDataSource extends CompoundDataSource<Http>
{
	public ContentLengthDataSource(DataSourceInitializer init, DataSource<Http> body)
	{
		super(init);
		_body = body;
	}

	private ContentLengthDataSource(DataSourceMetaData metadata, DataSource<Http> body)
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
		return new ContentLengthDataSource(getMetaData(), sources.get(0));
	}

	@Override
	public String toString()
	{
		return "{length of body}";
	}

	private final DataSource<Http> _body;
	private static final long serialVersionUID = 1L;
}
