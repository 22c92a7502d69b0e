package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HttpConstants;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A recorded value held as bytes.
 */
public class BinaryValueFieldData implements FieldData
{
	public BinaryValueFieldData(byte[] data, int offset, int length, Charset charset)
	{
		if (data == null)
			throw new NullPointerException("data");
		_data = data;
		_offset = offset;
		_length = length;
		_charset = charset == null ? HttpConstants.getDefaultHeaderCharset() : charset;
	}

	public BinaryValueFieldData(byte[] data, Charset charset)
	{
		this(data, 0, data.length, charset);
	}

	/**
	 * Returns the value between the position and limit of a new read-only buffer.
	 */
	public ByteBuffer getValue()
	{
		return ByteBuffer.wrap(_data, _offset, _length).slice().asReadOnlyBuffer();
	}

	/**
	 * Returns a copy of the value.
	 */
	public byte[] getBytes()
	{
		byte[] copy = new byte[_length];
		System.arraycopy(_data, _offset, copy, 0, _length);
		return copy;
	}

	/**
	 * Returns the charset the value is read as text with.
	 */
	public Charset getCharset()
	{
		return _charset;
	}

	@Override
	public String toString()
	{
		return new String(_data, _offset, _length, _charset);
	}

	private final byte[] _data;
	private final int _offset;
	private final int _length;
	private final Charset _charset;
}
