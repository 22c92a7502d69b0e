package com.dalvinia.trainer.playback.fields.parsers;

import java.util.regex.Pattern;

/**
 * A string parser that finds the parts of a value with a regular expression; it splits values
 * that no other parser splits.
 */
public interface PatternizedParser extends StringParser
{
	/**
	 * Returns the expression that finds the parts.
	 */
	Pattern getFieldPattern();
}
