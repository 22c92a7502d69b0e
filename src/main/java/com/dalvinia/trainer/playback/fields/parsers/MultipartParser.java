/*
 * Splits a multipart/form-data body into one name/value child per named part, using the boundary
 * from the field's content type. Children keep their offsets into the raw body. parse walks the
 * delimiters, and addPart cuts each part into headers and content.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits multipart/form-data bodies into one name/value pair per part: the name is the name of
 * the part's Content-Disposition header, the value the content of the part. Values are sent as
 * they are, without encoding.
 */
public class MultipartParser implements Parser
{
	public static final MultipartParser INSTANCE = new MultipartParser();

	public static final String CONTENT_TYPE = "multipart/form-data";

	protected MultipartParser()
	{
	}

	@Override
	public boolean canParse(BaseBinaryFieldFacade field)
	{
		String type = field.getContentType();
		return type != null && type.trim().toLowerCase(Locale.ENGLISH).startsWith(CONTENT_TYPE)
				&& getBoundary(type) != null;
	}

	private static String getBoundary(String content_type)
	{
		Matcher m = BOUNDARY.matcher(content_type);
		if (!m.find())
			return null;
		// Group 1 holds a quoted boundary and group 2 an unquoted one ending at ';' or white
		// space: boundary="a b" gives a b, and boundary=xyz; charset=x gives xyz.
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	@Override
	public List<? extends FieldFacade> parse(BaseBinaryFieldFacade field)
	{
		List<FieldFacade> parts = new ArrayList<FieldFacade>();
		String boundary = getBoundary(field.getContentType());
		if (boundary == null)
			return parts;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		ByteBuffer buffer = field.getRawValue();
		byte[] raw = new byte[buffer.remaining()];
		buffer.get(raw);

		// Take boundary xyz and a body of --xyz CRLF headers CRLF CRLF 1 CRLF --xyz--. The first
		// part starts after the delimiter line and ends before the CRLF ahead of the second
		// delimiter. The loop then stops at the -- that follows the second delimiter.
		int position = ByteArrayUtils.findSubarray(raw, 0, raw.length, delimiter);
		while (position >= 0)
		{
			int part_start = position + delimiter.length;
			// the closing delimiter is followed by "--"
			if (part_start + 1 < raw.length && raw[part_start] == '-' && raw[part_start + 1] == '-')
				break;
			// Skips the rest of the delimiter line, including its line break.
			part_start = skipLine(raw, part_start);
			int next = ByteArrayUtils.findSubarray(raw, part_start, raw.length - part_start, delimiter);
			// If no further delimiter follows, the last part runs to the end of the body.
			int part_end = next < 0 ? raw.length : next;
			// the line break before the delimiter belongs to the delimiter
			if (part_end - 2 >= part_start && raw[part_end - 2] == '\r' && raw[part_end - 1] == '\n')
				part_end -= 2;
			else if (part_end - 1 >= part_start && raw[part_end - 1] == '\n')
				part_end -= 1;
			addPart(field, parts, raw, part_start, part_end);
			position = next;
		}
		return parts;
	}

	private void addPart(BaseBinaryFieldFacade field, List<FieldFacade> parts, byte[] raw, int start, int end)
	{
		// Headers end at a blank line, with CRLF tried first and LF only as a fallback; a part
		// with neither is dropped.
		int headers_end = ByteArrayUtils.findSubarray(raw, start, end - start, HEADER_END);
		int content_start;
		if (headers_end >= 0)
			content_start = headers_end + HEADER_END.length;
		else
		{
			headers_end = ByteArrayUtils.findSubarray(raw, start, end - start, HEADER_END_LF);
			if (headers_end < 0)
				return;
			content_start = headers_end + HEADER_END_LF.length;
		}
		// ISO-8859-1 maps each byte to one character, so a match offset in headers plus start
		// gives a byte offset.
		String headers = new String(raw, start, headers_end - start, StandardCharsets.ISO_8859_1);
		Matcher m = NAME.matcher(headers);
		// Parts without a quoted name are dropped; the \b keeps filename="..." from counting as
		// the name.
		if (!m.find())
			return;
		int name_start = start + m.start(1);
		int name_end = start + m.end(1);
		// The child spans the whole part, headers included, and gets null as its encoding.
		parts.add(field.createNameValueChild(this, parts.size(), start, end - start,
				Arrays.copyOfRange(raw, name_start, name_end), name_start, name_end - name_start,
				Arrays.copyOfRange(raw, content_start, end), content_start, end - content_start, null));
	}

	private static int skipLine(byte[] raw, int position)
	{
		while (position < raw.length && raw[position] != '\n')
			position++;
		// Returns the index after the next LF, or the body's length when no LF follows.
		return Math.min(position + 1, raw.length);
	}

	@Override
	public String toString()
	{
		return "MultipartParser";
	}

	private static final byte[] HEADER_END = { '\r', '\n', '\r', '\n' };
	private static final byte[] HEADER_END_LF = { '\n', '\n' };
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]*)\"|([^;\\s]+))");
	private static final Pattern NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*?\\bname=\"([^\"]*)\"");
}
