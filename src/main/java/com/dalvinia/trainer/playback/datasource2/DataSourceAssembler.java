package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.userstate.ContextualUserStateAdapter;
import com.dalvinia.net.http.userstate.IContextualUserState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The context in which data sources produce their values: the user state of the virtual user,
 * and the transaction being played.
 */
public class DataSourceAssembler
{
	/**
	 * Values are looked up in the given user state only.
	 */
	public DataSourceAssembler(UserState state)
	{
		this(new ContextualUserStateAdapter(state), state);
	}

	/**
	 * @param state the state that variables are looked up in (it may layer other states over
	 *        core)
	 * @param core the user's own state (cookies, parameters, files)
	 */
	public DataSourceAssembler(IContextualUserState state, UserState core)
	{
		_state = state;
		_core = core;
	}

	public void setTransaction(HttpTransaction txn)
	{
		_transaction = txn;
	}

	/**
	 * Returns the transaction being assembled, or null.
	 */
	public HttpTransaction getTransaction()
	{
		return _transaction;
	}

	public IContextualUserState getContextualUserState()
	{
		return _state;
	}

	/**
	 * Returns the user's own state.
	 */
	public UserState getUserState()
	{
		return _core;
	}

	/**
	 * Returns the value of a user variable, looked up in the state the assembler was made with.
	 *
	 * @throws OutOfDataError if the variable has no value
	 */
	public byte[] getUserVariable(String name) throws OutOfDataError
	{
		return _state.getUserVariable(name);
	}

	/**
	 * Returns the value of a source as buffers, each positioned at the start of its part.
	 */
	public static ByteBuffer[] getValue(DataSourceAssembler assembler, DataSource<?> source) throws OutOfDataError
	{
		List<ByteBuffer> parts = new ArrayList<ByteBuffer>(8);
		source.assemble(assembler, parts);
		ByteBuffer[] result = new ByteBuffer[parts.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = parts.get(i).duplicate();
		return result;
	}

	/**
	 * Returns the value of a source as one array.
	 */
	public static byte[] getValueAsByteArray(DataSourceAssembler assembler, DataSource<?> source) throws OutOfDataError
	{
		ByteBuffer[] parts = getValue(assembler, source);
		int size = 0;
		for (ByteBuffer part : parts)
			size += part.remaining();
		byte[] result = new byte[size];
		int offset = 0;
		for (ByteBuffer part : parts)
		{
			int length = part.remaining();
			part.get(result, offset, length);
			offset += length;
		}
		return result;
	}

	/**
	 * Returns the value of a source as text, decoded in the HTTP header charset.
	 */
	public static String getValueAsString(DataSourceAssembler assembler, DataSource<?> source) throws OutOfDataError
	{
		return new String(getValueAsByteArray(assembler, source), HttpConstants.getDefaultHeaderCharset());
	}

	private final IContextualUserState _state;
	private final UserState _core;
	private HttpTransaction _transaction;
}
