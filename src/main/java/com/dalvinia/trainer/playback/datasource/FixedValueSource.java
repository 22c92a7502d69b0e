package com.dalvinia.trainer.playback.datasource;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A constant text value, sent in a given charset (UTF-8 unless one is named).
 */
public class FixedValueSource<T> extends ConstantDataSource<T>
{
	/**
	 * A recorded value given as (UTF-8) bytes.
	 */
	public FixedValueSource(byte[] value)
	{
		this(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded),
			 new String(value, StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());
	}

	public FixedValueSource(DataSourceInitializer init, String value)
	{
		this(init, value, null);
	}

	/**
	 * @param charset_name name of the charset the text is sent in, or null for UTF-8
	 */
	public FixedValueSource(DataSourceInitializer init, String value, String charset_name)
	{
		super(init);
		_value = value == null ? "" : value;
		_charset_name = charset_name;
	}

	public String getValue()
	{
		return _value;
	}

	@Override
	public ByteBuffer getConstantValue()
	{
		Charset charset = StandardCharsets.UTF_8;
		if (_charset_name != null && Charset.isSupported(_charset_name))
			charset = Charset.forName(_charset_name);
		return ByteBuffer.wrap(_value.getBytes(charset)).asReadOnlyBuffer();
	}

	@Override
	public String toString()
	{
		return _value;
	}

	private final String _value;
	private final String _charset_name;
	private static final long serialVersionUID = 1L;
}
