package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Turns a counter path into the paths to read, e.g. by choosing instances of the object.
 */
public interface WindowsCounterPathResolver
{
	/**
	 * @return The paths to read; empty if none applies.
	 */
	List<String> resolvePaths(WindowsCounterPath path) throws PerformanceMonitorException, IOException;

	/**
	 * Reads the path as it is, for objects without instances.
	 */
	WindowsCounterPathResolver DEFINED_PATH_RESOLVER = path -> Collections.singletonList(path.toString());
}
