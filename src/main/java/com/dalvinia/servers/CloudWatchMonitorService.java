package com.dalvinia.servers;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Surface of the CloudWatch monitor that
 * {@link CloudWatchTagRuleServerMonitorConfiguration} delegates to. The WpiCore
 * bundle registers the impl via {@link CloudWatchMonitorServiceHolder}; callers
 * only ever see this interface, never the implementation classes.
 */
public interface CloudWatchMonitorService
{
	/**
	 * Ensure AWS plumbing is up and polling for {@code accountName} is active.
	 * Called when a CloudWatch configuration creates its monitor or is
	 * test-enabled.
	 *
	 * @throws Exception if the account can't be resolved, credentials are
	 *                   invalid, or polling couldn't start.
	 */
	public void ensureInitialized(String accountName) throws Exception;

	/**
	 * Notify the service that the user just disabled a config. Implementation
	 * should check whether any config is still enabled; if not, stop polling.
	 */
	public void shutdownIfNoEnabledConfigs();

	/**
	 * Returns a snapshot of the instances discovered for {@code accountName}.
	 */
	public List<InstanceDescriptor> discoverInstancesForAccount(String accountName) throws Exception;

	/**
	 * Run the discovery and also return any service-level warnings the impl
	 * emitted.
	 *
	 * <p>Default impl delegates to {@link #discoverInstancesForAccount} with an
	 * empty warning list.
	 */
	public default DiscoveryResult discoverResourcesForAccount(String accountName) throws Exception
	{
		// The returned list is passed through as is, and the warnings list is always empty.
		return new DiscoveryResult(discoverInstancesForAccount(accountName), Collections.emptyList());
	}

	/**
	 * Resolve the identity AWS will use for calls made for {@code accountName}.
	 *
	 * @return human-readable identity string.
	 * @throws Exception if the credentials can't be resolved.
	 */
	public String describeCredentialsIdentity(String accountName) throws Exception;

	/**
	 * One discovered resource. Pure data.
	 *
	 * <p>{@code resourceType} is either {@code "EC2"} (default) or {@code "RDS"}.
	 * {@link #getInstanceId()} carries the EC2 instance id or the RDS
	 * DB instance id, depending on the type.
	 */
	public final class InstanceDescriptor
	{
		public static final String TYPE_EC2 = "EC2";
		public static final String TYPE_RDS = "RDS";

		private final String _instanceId;
		private final String _displayName;
		private final String _region;
		private final String _instanceType;
		private final String _instanceState;
		private final String _resourceType;
		private final Map<String, String> _tags;

		/**
		 * Type defaults to EC2, while instance type and state stay null and tags are empty.
		 */
		public InstanceDescriptor(String instanceId, String displayName, String region)
		{
			this(instanceId, displayName, region, null, null, null);
		}

		public InstanceDescriptor(String instanceId, String displayName, String region,
		                          String instanceType, String instanceState, Map<String, String> tags)
		{
			this(instanceId, displayName, region, instanceType, instanceState, tags, TYPE_EC2);
		}

		public InstanceDescriptor(String instanceId, String displayName, String region,
		                          String instanceType, String instanceState, Map<String, String> tags,
		                          String resourceType)
		{
			_instanceId = instanceId;
			_displayName = displayName;
			_region = region;
			_instanceType = instanceType;
			_instanceState = instanceState;
			// A null type means EC2. The comparison in isRds() is case-sensitive, so "rds" does
			// not count as RDS.
			_resourceType = (resourceType == null) ? TYPE_EC2 : resourceType;
			// The tags are copied before being wrapped, so later changes to the caller's map are
			// not seen. Null tags become an empty map, and getTags() never returns null.
			_tags = (tags == null) ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<String, String>(tags));
		}

		public String getInstanceId()    { return _instanceId;    }
		public String getDisplayName()   { return _displayName;   }
		public String getRegion()        { return _region;        }
		public String getInstanceType()  { return _instanceType;  }
		public String getInstanceState() { return _instanceState; }
		public String getResourceType()  { return _resourceType;  }
		public boolean isRds()           { return TYPE_RDS.equals(_resourceType); }
		public Map<String, String> getTags() { return _tags; }
	}

	/**
	 * Bundled discovery result: discovered resources plus any service-level
	 * warnings the impl accumulated during the run.
	 */
	public final class DiscoveryResult
	{
		/**
		 * These lists are kept as passed in, not copied, so the caller must not modify them
		 * afterwards.
		 */
		private final List<InstanceDescriptor> _instances;
		private final List<String>             _warnings;

		public DiscoveryResult(List<InstanceDescriptor> instances, List<String> warnings)
		{
			// Null becomes an immutable empty list, so the getters never return null.
			_instances = (instances == null) ? Collections.emptyList() : instances;
			_warnings  = (warnings  == null) ? Collections.emptyList() : warnings;
		}

		public List<InstanceDescriptor> getInstances() { return _instances; }
		public List<String>             getWarnings()  { return _warnings;  }
	}
}
