/*
 * Supplies the value of a named cookie from the user's cookie jar as a data source. Names are
 * compared as raw bytes by matches, which both getDependantCookies and assemble use, so a subclass
 * that overrides matches changes both. assemble adds one read-only buffer over the newest matching
 * value and throws OutOfDataError when none has a value.
 */
package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.trainer.playback.datasource2.BaseDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The value of the user's cookie with a given name.
 */
public class CookieValueSource<T> extends BaseDataSource<T> implements CookieSource
{
	public CookieValueSource(DataSourceInitializer init, byte[] cookie_name)
	{
		super(init);
		// Rejecting a null name here lets matches and describeName use it without checks.
		if (cookie_name == null)
			throw new NullPointerException("cookie_name");
		_cookie_name = cookie_name;
	}

	/**
	 * Tests whether a cookie is one this source reads.
	 */
	protected boolean matches(Cookie cookie)
	{
		return ByteArrayUtils.equals(cookie.getName(), _cookie_name);
	}

	@Override
	public Collection<Cookie> getDependantCookies(CookieJar jar)
	{
		// Every matching cookie is returned in jar order, even one whose value is null, unlike
		// assemble.
		List<Cookie> result = new ArrayList<Cookie>(1);
		for (int i = 0; i < jar.getTotalCookies(); i++)
		{
			Cookie cookie = jar.getCookie(i);
			if (matches(cookie))
				result.add(cookie);
		}
		return result;
	}

	/**
	 * The most recently stored matching cookie wins.
	 */
	@Override
	public void assemble(DataSourceAssembler assembler, List<ByteBuffer> into) throws OutOfDataError
	{
		CookieJar jar = assembler.getUserState().getCookieJar();
		// Walking from the end picks the latest entry: with matching cookies at indexes 0 and 3,
		// index 3 is used.
		for (int i = jar.getTotalCookies() - 1; i >= 0; i--)
		{
			Cookie cookie = jar.getCookie(i);
			if (matches(cookie) && cookie.getValue() != null)
			{
				// The buffer shares the cookie's array, but being read-only it cannot write into
				// it.
				into.add(ByteBuffer.wrap(cookie.getValue()).asReadOnlyBuffer());
				return;
			}
		}
		throw new OutOfDataError("no cookie " + describeName() + " has been set");
	}

	protected String describeName()
	{
		// Decodes the name bytes with the platform's default charset; used only for messages.
		return new String(_cookie_name);
	}

	@Override
	public String toString()
	{
		return "cookie " + describeName();
	}

	private final byte[] _cookie_name;
	private static final long serialVersionUID = 1L;
}
