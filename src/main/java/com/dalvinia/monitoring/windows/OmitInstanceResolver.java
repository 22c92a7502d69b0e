package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses every instance except those another resolver chooses, e.g. all network interfaces but the pseudo ones.
 */
public class OmitInstanceResolver implements WindowsCounterPathResolver
{
	public OmitInstanceResolver(WindowsCounterPathResolver omitted)
	{
		_omitted = omitted;
	}

	/**
	 * @return A resolver choosing the real network interfaces (not loopback or tunnel pseudo-interfaces).
	 */
	public static WindowsCounterPathResolver getNetworkInterfaceResolver()
	{
		return new OmitInstanceResolver(new InstanceSubsetResolver(
				"MS TCP Loopback interface", "Loopback Pseudo-Interface 1", "isatap", "Teredo Tunneling Pseudo-Interface", "6TO4 Adapter"));
	}

	@Override
	public List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException, IOException
	{
		List<String> result = new ArrayList<String>(Arrays.asList(WindowsMonitorImp.expandWildcardPath(path.withInstance("*").toString())));
		result.removeAll(_omitted.resolvePaths(path));
		return result;
	}

	private final WindowsCounterPathResolver _omitted;
}
