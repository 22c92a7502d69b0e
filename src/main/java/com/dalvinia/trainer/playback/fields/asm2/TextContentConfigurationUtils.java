package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;

import java.util.regex.Pattern;

/**
 * Checks on the content of source responses shared by the detectors.
 */
public final class TextContentConfigurationUtils
{
	private TextContentConfigurationUtils()
	{
	}

	/**
	 * Tests whether the content type of the source's response (without parameters, e.g.
	 * "text/html") matches the expression, ignoring case. A response without a content type
	 * matches nothing.
	 */
	public static boolean doesContentTypeMatch(String regex, AssignmentSource source)
	{
		HttpResponse response = source.getResponse();
		if (response == null)
			return false;
		String type = response.getContentType();
		if (type == null)
			return false;
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(type.trim()).matches();
	}
}
