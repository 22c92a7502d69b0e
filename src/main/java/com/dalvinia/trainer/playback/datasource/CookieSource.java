package com.dalvinia.trainer.playback.datasource;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;

import java.util.Collection;

/**
 * A data source whose value comes from cookies of the user.
 */
public interface CookieSource
{
	/**
	 * Returns the cookies of the jar that the source's value would be taken from.
	 */
	Collection<Cookie> getDependantCookies(CookieJar jar);
}
