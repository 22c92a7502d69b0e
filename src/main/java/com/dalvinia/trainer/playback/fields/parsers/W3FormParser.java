/*
 * Splits the raw value at each '&' and, for every non-empty segment, creates a child field through
 * createNameValueChild, passing the decoded name and value together with their offsets and lengths
 * in the raw, still-encoded bytes.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Splits application/x-www-form-urlencoded values (form bodies and URL queries) into their
 * name/value pairs. Names and values are decoded; sources configured for them are encoded again.
 * A pair without '=' has a name but no value.
 */
public class W3FormParser implements Parser
{
	public static final W3FormParser INSTANCE = new W3FormParser();

	public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

	protected W3FormParser()
	{
	}

	@Override
	public boolean canParse(BaseBinaryFieldFacade field)
	{
		String type = field.getContentType();
		// A prefix test, so parameters after the type still match, e.g.
		// "application/x-www-form-urlencoded; charset=UTF-8".
		return type != null && type.trim().toLowerCase(Locale.ENGLISH).startsWith(CONTENT_TYPE);
	}

	@Override
	public List<? extends FieldFacade> parse(BaseBinaryFieldFacade field)
	{
		ByteBuffer buffer = field.getRawValue();
		byte[] raw = new byte[buffer.remaining()];
		buffer.get(raw);

		List<FieldFacade> pairs = new ArrayList<FieldFacade>();
		int start = 0;
		// Looping up to raw.length inclusive takes the last segment even without a trailing '&';
		// empty segments, as in "a&&b", add no child, so child indexes count only real pairs.
		while (start <= raw.length)
		{
			int end = start;
			while (end < raw.length && raw[end] != '&')
				end++;
			if (end > start)
			{
				int equals = start;
				// Only the first '=' splits, so "a=b=c" gives value "b=c".
				while (equals < end && raw[equals] != '=')
					equals++;
				byte[] name = UrlEncoding.FORM.decode(raw, start, equals - start);
				if (equals < end)
				{
					byte[] value = UrlEncoding.FORM.decode(raw, equals + 1, end - equals - 1);
					pairs.add(field.createNameValueChild(this, pairs.size(), start, end - start, name, start,
														 equals - start, value, equals + 1, end - equals - 1,
														 UrlEncoding.FORM));
				}
				else
				{
					// For "a=1&b", pair "b" spans offset 4, length 1, with a null value at offset
					// 5, length 0.
					pairs.add(field.createNameValueChild(this, pairs.size(), start, end - start, name, start,
														 end - start, null, end, 0, UrlEncoding.FORM));
				}
			}
			start = end + 1;
		}
		return pairs;
	}

	@Override
	public String toString()
	{
		return "W3FormParser";
	}
}
