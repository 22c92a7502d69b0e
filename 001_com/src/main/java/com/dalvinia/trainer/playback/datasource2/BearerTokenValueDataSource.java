package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpConstants;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The value of an Authorization header carrying an OAuth2 bearer token ("Bearer &lt;token&gt;"),
 * with the token taken from a user variable. A variable that already holds the "Bearer " prefix
 * is sent as it is.
 */
public class BearerTokenValueDataSource extends BaseDataSource<Http> implements VariableReference
{
	public BearerTokenValueDataSource(DataSourceInitializer init, String variable_name)
	{
		super(init);
		if (variable_name == null)
			throw new NullPointerException("variable_name");
		_variable_name = variable_name;
	}

	@Override
	public String getVariableName()
	{
		return _variable_name;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		byte[] token = assembler.getUserVariable(_variable_name);
		String text = new String(token, HttpConstants.getDefaultHeaderCharset()).trim();
		if (!text.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
			into.add(ByteBuffer.wrap(PREFIX.getBytes(HttpConstants.getDefaultHeaderCharset())));
		into.add(ByteBuffer.wrap(text.getBytes(HttpConstants.getDefaultHeaderCharset())));
	}

	@Override
	public String toString()
	{
		return PREFIX + "{" + _variable_name + "}";
	}

	private static final String PREFIX = "Bearer ";
	private final String _variable_name;
	private static final long serialVersionUID = 1L;
}
