package com.aldelix.trainer.model;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Leaves errors out of the error analysis of a test result: an error is excluded when its
 * description contains a match of the rule's pattern.
 */
public class ErrorExclusionRule implements Serializable
{
	/**
	 * @param description_pattern regular expression searched for in the error description
	 */
	public ErrorExclusionRule(String description_pattern)
	{
		if (description_pattern == null)
			throw new NullPointerException("description_pattern");
		_pattern = Pattern.compile(description_pattern);
	}

	public String getPattern()
	{
		return _pattern.pattern();
	}

	public boolean matches(com.aldelix.util.Error error)
	{
		if (error == null || error.getDescription() == null)
			return false;
		return _pattern.matcher(error.getDescription()).find();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof ErrorExclusionRule && ((ErrorExclusionRule) o)._pattern.pattern().equals(_pattern.pattern());
	}

	@Override
	public int hashCode()
	{
		return _pattern.pattern().hashCode();
	}

	@Override
	public String toString()
	{
		return _pattern.pattern();
	}

	private final Pattern _pattern;
	private static final long serialVersionUID = 1L;
}
