package com.dalvinia.monitoring.windows;

/**
 * A Windows performance counter path: \\host\object(instance)\counter, where host and instance may be absent.
 */
public class WindowsCounterPath
{
	public void setHostName(String host)
	{
		_host = host;
	}

	public String getHostName()
	{
		return _host;
	}

	/**
	 * Sets the object from its English name, translated for the host.
	 */
	public void setObjectName(NlsLookupRule rule, String english_name)
	{
		_object = rule.translate(english_name);
	}

	/**
	 * Sets the counter from its English name, translated for the host.
	 */
	public void setCounterName(NlsLookupRule rule, String english_name)
	{
		_counter = rule.translate(english_name);
	}

	public String getInstanceName()
	{
		return _instance;
	}

	/**
	 * @return A copy with the given instance; "*" makes a wildcard path.
	 */
	public WindowsCounterPath withInstance(String instance)
	{
		WindowsCounterPath copy = new WindowsCounterPath();
		copy._host = _host;
		copy._object = _object;
		copy._counter = _counter;
		copy._instance = instance;
		return copy;
	}

	/**
	 * @return The instance named in a path, or null if it has none.
	 */
	static String instanceOf(String path)
	{
		int open = path.indexOf('(');
		int close = path.lastIndexOf(')');
		if(open < 0 || close < open)
			return null;
		return path.substring(open + 1, close);
	}

	@Override
	public String toString()
	{
		StringBuilder path = new StringBuilder();
		if(_host != null && !_host.isEmpty())
			path.append("\\\\").append(_host);
		path.append('\\').append(_object);
		if(_instance != null)
			path.append('(').append(_instance).append(')');
		path.append('\\').append(_counter);
		return path.toString();
	}

	private String _host;
	private String _object;
	private String _instance;
	private String _counter;
}
