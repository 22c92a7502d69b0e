/*
 * Provides an abstract base for configurable detector rules that carry a name taken from the
 * "detector.name" property, or one given directly by a subclass. It also supplies static helpers
 * that read optional settings from a Properties object. An absent key gives -1, null or a
 * caller-supplied default. Patterns are compiled as given, and name patterns ignore case.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public abstract class CustomFieldConfigurationRule {
	/**
	 * Gives -1 both when the key is absent and when the text is not an integer; only the second
	 * case is logged. A configured value of -1 cannot be told apart from either case.
	 */
	protected static int optionalInteger(Properties props, String key) 
	throws IllegalArgumentException {
		String value = props.getProperty(key);
		if (value == null)
			return -1;
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException nfe) {
			Debug.log.out(key + " not an integer: " + value);
			return -1;
		}
	}
	protected static Pattern optionalPattern(Properties props, String key) 
	throws IllegalArgumentException {
		return optionalPattern(props.getProperty(key));
	}
	protected static Pattern optionalPattern(String value) 
	throws IllegalArgumentException {
		if (value == null)
			return null;
		// Pattern.compile throws PatternSyntaxException, a subclass of IllegalArgumentException,
		// on an invalid regex, which is why these helpers declare it.
		return Pattern.compile(value);
	}
	protected static Pattern optionalNamePattern(Properties props, String key) 
	throws IllegalArgumentException {
		return optionalNamePattern(props.getProperty(key));
	}
	protected static Pattern optionalNamePattern(String value) 
	throws IllegalArgumentException {
		if (value == null)
			return null;
		// Case-insensitive, so a pattern "sessionid" also matches "SessionID".
		return Pattern.compile(value, Pattern.CASE_INSENSITIVE);
	}
	public static List<String> getList(Properties props, String key) {
		String 					value;
		StringTokenizer			st;
		List<String>	result;
		
		value		= props.getProperty(key);
		if (value == null)
			return null;
		// Commas and whitespace both split, so "a, b\nc" gives [a, b, c]; a value made only of
		// delimiters gives an empty list, while an absent key gives null.
		st			= new StringTokenizer(value, ",\n\r\t\f ");
		result		= new ArrayList<String>();
		while (st.hasMoreTokens())
			result.add(st.nextToken());
		return result;
	}
	protected static <E extends Enum<E>> E lookupEnum(	Properties	props, 
														String		key, 
														E			base_value)
	{
		String value = props.getProperty(key);
		if (value == null)
			return base_value;
		else
			return Enum.valueOf(base_value.getDeclaringClass(), value.toUpperCase());
	}
	protected final String	_name;
	public CustomFieldConfigurationRule(Properties props) {
		_name 		= props.getProperty("detector.name");
	}
	protected CustomFieldConfigurationRule(String name) {
		_name = name;
	}
	public String getName() {
		return _name;
	}

}
