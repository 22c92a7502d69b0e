/*
 * Produces a dataset field's value for the current virtual user by asking the user state's
 * parameter provider for the field id. The text is appended as a single buffer, encoded in the
 * HTTP header charset. Assembly fails with UnresolvableFieldError when there is no provider or
 * when the provider has no value for the field, instead of sending an empty value.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.UnresolvableFieldError;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.trainer.playback.datasource2.BaseDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The value of a dataset field for the current user, taken from the user's parameter provider.
 */
public class DatasetParameterSource<T> extends BaseDataSource<T>
{
	/**
	 * @param parameter_id the id of the field as the parameter provider names it
	 */
	public DatasetParameterSource(DataSourceInitializer init, String parameter_id)
	{
		super(init);
		// Checked at construction, so a null id fails here rather than later during playback
		// lookup.
		if (parameter_id == null)
			throw new NullPointerException("parameter_id");
		_parameter_id = parameter_id;
	}

	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		ParameterProvider provider = assembler.getUserState().getParameterProvider();
		if (provider == null)
			throw new UnresolvableFieldError("no dataset available for " + _parameter_id);
		String value = provider.getValue(_parameter_id);
		if (value == null)
			throw new UnresolvableFieldError("no value for " + _parameter_id);
		// A new byte array is encoded on each assembly. For example, the value "abc" becomes one
		// 3-byte buffer positioned at 0.
		into.add(ByteBuffer.wrap(value.getBytes(HttpConstants.getDefaultHeaderCharset())));
	}

	@Override
	public String toString()
	{
		return "{" + _parameter_id + "}";
	}

	private final String _parameter_id;
	private static final long serialVersionUID = 1L;
}
