package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses the instances with the given names. A name also matches its numbered and qualified variants, e.g. "w3wp"
 * matches "w3wp#1" and "isatap" matches "isatap.{...}".
 */
public class InstanceSubsetResolver implements WindowsCounterPathResolver
{
	public InstanceSubsetResolver(String... names)
	{
		_names = Arrays.asList(names.clone());
	}

	@Override
	public List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException
	{
		List<String> result = new ArrayList<String>();
		for(String candidate : WindowsMonitorImp.expandWildcardPath(path.withInstance("*").toString()))
		{
			String instance = WindowsCounterPath.instanceOf(candidate);
			if(instance != null && matches(instance))
				result.add(candidate);
		}
		return result;
	}

	private boolean matches(String instance)
	{
		for(String name : _names)
			if(instance.equalsIgnoreCase(name) || instance.regionMatches(true, 0, name + "#", 0, name.length() + 1)
					|| instance.regionMatches(true, 0, name + ".", 0, name.length() + 1))
				return true;
		return false;
	}

	private final List<String> _names;
}
