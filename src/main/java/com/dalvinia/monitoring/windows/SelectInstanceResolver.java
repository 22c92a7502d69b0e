package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chooses one instance by name. If the host lists the name more than once, the position picks the occurrence:
 * 0 the first, -1 the last.
 */
public class SelectInstanceResolver implements WindowsCounterPathResolver
{
	public SelectInstanceResolver(String instance, int position)
	{
		_instance = instance;
		_position = position;
	}

	@Override
	public List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException
	{
		List<String> matches = new ArrayList<String>();
		for(String candidate : WindowsMonitorImp.expandWildcardPath(path.withInstance("*").toString()))
			if(_instance.equalsIgnoreCase(WindowsCounterPath.instanceOf(candidate)))
				matches.add(candidate);
		if(matches.isEmpty())
			return matches;
		int index = _position < 0 ? matches.size() + _position : _position;
		index = Math.max(0, Math.min(matches.size() - 1, index));
		return Collections.singletonList(matches.get(index));
	}

	String getInstanceName()
	{
		return _instance;
	}

	private final String _instance;
	private final int _position;
}
