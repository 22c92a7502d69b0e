/*
 * Holds a fixed byte array and emits it as a read-only buffer on each assembly. toString decodes
 * the bytes in the header charset for display.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.HttpConstants;

import java.nio.ByteBuffer;

/**
 * A constant value held as bytes.
 */
public class ByteArrayDataSource<T> extends ConstantDataSource<T>
{
	public ByteArrayDataSource(DataSourceInitializer init, byte[] value)
	{
		super(init);
		if (value == null)
			throw new NullPointerException("value");
		_value = value;
	}

	public byte[] getBytes()
	{
		return _value;
	}

	@Override
	public ByteBuffer getConstantValue()
	{
		// The array is not copied; the read-only view only blocks writes made through the buffer.
		return ByteBuffer.wrap(_value).asReadOnlyBuffer();
	}

	@Override
	public String toString()
	{
		return new String(_value, HttpConstants.getDefaultHeaderCharset());
	}

	private final byte[] _value;
	private static final long serialVersionUID = 1L;
}
