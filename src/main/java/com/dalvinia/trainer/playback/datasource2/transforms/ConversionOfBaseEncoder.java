package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.ObjectStreamException;
import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Conversion into and out of a base-N text encoding of binary data.
 */
public final class ConversionOfBaseEncoder implements Transform
{
	/** Base64 with the standard alphabet and padding. */
	public static final ConversionOfBaseEncoder BASE64 = new ConversionOfBaseEncoder("BASE64", Base64.getEncoder(), Base64.getDecoder());
	/** Base64 with the URL- and file-name-safe alphabet. */
	public static final ConversionOfBaseEncoder BASE64_URL = new ConversionOfBaseEncoder("BASE64_URL", Base64.getUrlEncoder(), Base64.getUrlDecoder());

	private ConversionOfBaseEncoder(String name, Base64.Encoder encoder, Base64.Decoder decoder)
	{
		_name = name;
		_encoder = encoder;
		_decoder = decoder;
	}

	@Override
	public ByteBuffer encode(ByteBuffer source)
	{
		return _encoder.encode(source.duplicate());
	}

	@Override
	public ByteBuffer decode(ByteBuffer source) throws TransformationException
	{
		try
		{
			return _decoder.decode(source.duplicate());
		}
		catch (IllegalArgumentException e)
		{
			throw new TransformationException("value is not in " + _name + " form", e);
		}
	}

	/** Keeps the shared instances unique after deserialization. */
	private Object readResolve() throws ObjectStreamException
	{
		return "BASE64_URL".equals(_name) ? BASE64_URL : BASE64;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;
	private final transient Base64.Encoder _encoder;
	private final transient Base64.Decoder _decoder;
	private static final long serialVersionUID = 1L;
}
