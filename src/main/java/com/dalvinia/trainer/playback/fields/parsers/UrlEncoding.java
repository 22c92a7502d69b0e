package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.ByteArrayOutputStream;
import java.io.ObjectStreamException;
import java.nio.ByteBuffer;

/**
 * The percent encoding of values in URLs and form bodies. {@link #FORM} is the
 * application/x-www-form-urlencoded encoding of form fields and query parameters (a space becomes
 * '+'); {@link #PATH} the encoding of a segment of a URL path.
 */
public final class UrlEncoding implements Transform
{
	public static final UrlEncoding FORM = new UrlEncoding("FORM", true, "*-._");
	public static final UrlEncoding PATH = new UrlEncoding("PATH", false, "-._~!$&'()*+,;=:@");

	private UrlEncoding(String name, boolean form, String safe)
	{
		_name = name;
		_form = form;
		_safe = safe;
	}

	@Override
	public ByteBuffer encode(ByteBuffer source)
	{
		ByteBuffer in = source.duplicate();
		ByteArrayOutputStream out = new ByteArrayOutputStream(in.remaining() + 16);
		while (in.hasRemaining())
		{
			int b = in.get() & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || _safe.indexOf(b) >= 0)
				out.write(b);
			else if (b == ' ' && _form)
				out.write('+');
			else
			{
				out.write('%');
				out.write(HEX[b >> 4]);
				out.write(HEX[b & 0xf]);
			}
		}
		return ByteBuffer.wrap(out.toByteArray());
	}

	@Override
	public ByteBuffer decode(ByteBuffer source)
	{
		return ByteBuffer.wrap(decode(toArray(source)));
	}

	/**
	 * Decodes the bytes; a '%' that does not start an escape is kept as it is.
	 */
	public byte[] decode(byte[] data)
	{
		return decode(data, 0, data.length);
	}

	public byte[] decode(byte[] data, int offset, int length)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		int end = offset + length;
		for (int i = offset; i < end; i++)
		{
			int b = data[i] & 0xff;
			if (b == '%' && hex(data, i + 1, end) >= 0)
			{
				out.write(hex(data, i + 1, end));
				i += 2;
			}
			else if (b == '+' && _form)
				out.write(' ');
			else
				out.write(b);
		}
		return out.toByteArray();
	}

	/**
	 * Decodes the bytes and tells where each decoded byte came from: element i of the result is
	 * the offset in data of the encoded form of decoded byte i; the last element is data.length.
	 *
	 * @param decoded receives the decoded bytes
	 */
	public int[] decodeMapped(byte[] data, ByteArrayOutputStream decoded)
	{
		int[] positions = new int[data.length + 1];
		int count = 0;
		for (int i = 0; i < data.length; i++)
		{
			positions[count++] = i;
			int b = data[i] & 0xff;
			if (b == '%' && hex(data, i + 1, data.length) >= 0)
			{
				decoded.write(hex(data, i + 1, data.length));
				i += 2;
			}
			else if (b == '+' && _form)
				decoded.write(' ');
			else
				decoded.write(b);
		}
		positions[count] = data.length;
		return java.util.Arrays.copyOf(positions, count + 1);
	}

	private static int hex(byte[] data, int index, int end)
	{
		if (index + 1 >= end)
			return -1;
		int high = Character.digit(data[index], 16);
		int low = Character.digit(data[index + 1], 16);
		if (high < 0 || low < 0)
			return -1;
		return (high << 4) | low;
	}

	private static byte[] toArray(ByteBuffer source)
	{
		ByteBuffer in = source.duplicate();
		byte[] data = new byte[in.remaining()];
		in.get(data);
		return data;
	}

	private Object readResolve() throws ObjectStreamException
	{
		return _form ? FORM : PATH;
	}

	@Override
	public String toString()
	{
		return "URL_ENCODING_" + _name;
	}

	private static final byte[] HEX = "0123456789ABCDEF".getBytes();
	private final String _name;
	private final boolean _form;
	private final String _safe;
	private static final long serialVersionUID = 1L;
}
