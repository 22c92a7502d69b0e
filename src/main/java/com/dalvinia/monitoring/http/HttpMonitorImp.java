package com.dalvinia.monitoring.http;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the counters of a server that reports them over HTTP: a page of "key=value" lines (e.g. "CPU%=12"),
 * fetched at most once per {@value #MAX_REPORT_AGE_MS} ms.
 */
public class HttpMonitorImp extends SystemPerformanceMonitorImp
{
	static final long MAX_REPORT_AGE_MS = 500;
	private static final int TIMEOUT_MS = 10000;

	/**
	 * @param report The address of the server's report page.
	 */
	public HttpMonitorImp(URL report)
	{
		_report = report;
	}

	@Override
	public String getHostName()
	{
		return _report.getHost();
	}

	/**
	 * @return The value the server reports under the key, or null if it reports none.
	 */
	public synchronized Double getValue(String key) throws PerformanceMonitorException
	{
		long now = System.currentTimeMillis();
		if(_values == null || now - _fetched > MAX_REPORT_AGE_MS)
		{
			_values = fetch();
			_fetched = now;
		}
		return _values.get(key);
	}

	private Map<String, Double> fetch() throws PerformanceMonitorException
	{
		Map<String, Double> values = new HashMap<String, Double>();
		try
		{
			URLConnection conn = _report.openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				while((line = reader.readLine()) != null)
				{
					int eq = line.indexOf('=');
					if(eq <= 0)
						continue;
					try
					{
						values.put(line.substring(0, eq).trim(), Double.valueOf(line.substring(eq + 1).trim()));
					}
					catch(NumberFormatException e)
					{
						// not a number; skip
					}
				}
			}
		}
		catch(IOException e)
		{
			throw new PerformanceMonitorException("unable to read the performance report " + _report, e);
		}
		return values;
	}

	private final URL _report;
	private Map<String, Double> _values = null;
	private long _fetched = 0;
}
