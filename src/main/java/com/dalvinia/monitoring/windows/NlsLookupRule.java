package com.dalvinia.monitoring.windows;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates the English names of performance objects and counters into the names a host uses, which differ on
 * Windows installations in other languages. Names the host does not translate are used as they are.
 */
public class NlsLookupRule
{
	NlsLookupRule(WindowsMonitorImp monitor)
	{
		_monitor = monitor;
	}

	/**
	 * @return The host's name for the English object or counter name.
	 */
	public synchronized String translate(String english_name)
	{
		String name = _cache.get(english_name);
		if(name == null)
		{
			name = _monitor.lookupLocalizedName(english_name);
			if(name == null || name.isEmpty())
				name = english_name;
			_cache.put(english_name, name);
		}
		return name;
	}

	private final WindowsMonitorImp _monitor;
	private final Map<String, String> _cache = new HashMap<String, String>();
}
