package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.trainer.playback.datasource.UserStateSource;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The value of an Authorization header carrying an OAuth2 bearer token ("Bearer &lt;token&gt;"),
 * with the token taken from a user variable. A variable that already holds the "Bearer " prefix
 * is sent as it is.
 */
public class BearerTokenValueDataSource extends UserStateSource<Http>
{
	public BearerTokenValueDataSource(DataSourceInitializer init, String variable_name)
	{
		super(init, variable_name);
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		byte[] token = assembler.getUserVariable(getVariableName());
		String text = new String(token, HttpConstants.getDefaultHeaderCharset()).trim();
		if (!text.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
			into.add(ByteBuffer.wrap(PREFIX.getBytes(HttpConstants.getDefaultHeaderCharset())));
		into.add(ByteBuffer.wrap(text.getBytes(HttpConstants.getDefaultHeaderCharset())));
	}

	@Override
	public String toString()
	{
		return PREFIX + super.toString();
	}

	private static final String PREFIX = "Bearer ";
	private static final long serialVersionUID = 1L;
}
