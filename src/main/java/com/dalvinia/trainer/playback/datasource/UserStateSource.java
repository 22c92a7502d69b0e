/*
 * Appends the current bytes of a named user variable as a single buffer. Because it implements
 * VariableReference, DataSourceAnalyzer can find which variables a tree of sources reads. toString
 * shows the name in braces.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.BaseDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.VariableReference;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The current value of a user variable.
 */
public class UserStateSource<T> extends BaseDataSource<T> implements VariableReference
{
	public UserStateSource(DataSourceInitializer init, String variable_name)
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
		// The assembler looks the name up in its contextual state and throws OutOfDataError when
		// the variable has no value. The returned array is wrapped, so the buffer shares its
		// bytes.
		into.add(ByteBuffer.wrap(assembler.getUserVariable(_variable_name)));
	}

	@Override
	public String toString()
	{
		return "{" + _variable_name + "}";
	}

	private final String _variable_name;
	private static final long serialVersionUID = 1L;
}
