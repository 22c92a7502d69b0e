package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.regex.Pattern;

/**
 * The value of the user's cookie whose name matches a pattern (for cookies whose name changes
 * from session to session).
 */
public class DynamicCookieValueSource<T> extends CookieValueSource<T>
{
	public DynamicCookieValueSource(DataSourceInitializer init, Pattern name_pattern)
	{
		super(init, name_pattern.pattern().getBytes());
		_name_pattern = name_pattern;
	}

	@Override
	protected boolean matches(Cookie cookie)
	{
		return cookie.getName() != null && _name_pattern.matcher(new String(cookie.getName())).matches();
	}

	@Override
	protected String describeName()
	{
		return "/" + _name_pattern.pattern() + "/";
	}

	private final Pattern _name_pattern;
	private static final long serialVersionUID = 1L;
}
