/*
 * Probes a URL without downloading its body. HTTP and HTTPS URLs get a HEAD request with 8-second
 * connect and read timeouts and redirects followed. Other schemes are just opened and closed.
 * Every call opens a new connection and disconnects it afterwards, so nothing is remembered
 * between checks.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Checks a URL with an HTTP HEAD request: 2xx is PRESENT, 404 and 403 ABSENT, anything else or no answer UNKNOWN.
 */
public class UrlChecker implements IUrlChecker
{
	private static final int TIMEOUT_MS = 8000;

	public UrlChecker(URL url)
	{
		_url = url;
	}

	@Override
	public CheckResult check()
	{
		HttpURLConnection http = null;
		try
		{
			URLConnection conn = _url.openConnection();
			if(!(conn instanceof HttpURLConnection))
			{
				// Other schemes (file:, jar:) are checked by opening them.
				conn.connect();
				// Opening the stream is the existence test. A missing file throws IOException,
				// which is reported as UNKNOWN below.
				conn.getInputStream().close();
				return CheckResult.PRESENT;
			}
			http = (HttpURLConnection) conn;
			http.setRequestMethod("HEAD");
			http.setConnectTimeout(TIMEOUT_MS);
			http.setReadTimeout(TIMEOUT_MS);
			http.setInstanceFollowRedirects(true);
			int status = http.getResponseCode();
			if(status >= 200 && status < 300)
				return CheckResult.PRESENT;
			// 403 is treated like 404. Any other status, for example 500, is logged and reported
			// as UNKNOWN.
			if(status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_FORBIDDEN)
				return CheckResult.ABSENT;
			Debug.log.out("UrlChecker - " + _url + " answered HTTP " + status);
			return CheckResult.UNKNOWN;
		}
		catch(IOException e)
		{
			Debug.log.out("UrlChecker - unable to check " + _url, e);
			return CheckResult.UNKNOWN;
		}
		finally
		{
			// Runs on every path, including when getResponseCode throws, so each check releases
			// its connection.
			if(http != null)
				http.disconnect();
		}
	}

	@Override
	public URL getUrl()
	{
		return _url;
	}

	private final URL _url;
}
