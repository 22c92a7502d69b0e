package com.dalvinia.cloud.abstraction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CloudWatch calls of the server monitors, independent of any AWS SDK. An implementation is bound to one set of
 * credentials and one region. Failures are reported as unchecked exceptions.
 */
public interface CloudWatchOperations
{
	/**
	 * @param namespace e.g. "AWS/EC2"
	 * @return The metrics the account has in the namespace.
	 */
	List<Metric> listMetrics(String namespace);

	/**
	 * A metric: its namespace, name and dimensions (e.g. InstanceId).
	 */
	final class Metric
	{
		public Metric(String namespace, String name, Map<String, String> dimensions)
		{
			_namespace = namespace;
			_name = name;
			_dimensions = Collections.unmodifiableMap(new LinkedHashMap<String, String>(dimensions));
		}

		public String getName() { return _name; }
		@Override
		public String toString() { return _namespace + " " + _name + " " + _dimensions; }

		private final String _namespace;
		private final String _name;
		private final Map<String, String> _dimensions;
	}
}
