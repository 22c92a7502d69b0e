/*
 * Tracks the EC2 instances of one account connection in a synchronized map keyed by instance id
 * and keeps each engine configuration in step with what EC2 reports. Engines enter the map through
 * addEngine, while discoverActiveEngines queries pending and running instances and hands new
 * configurations to the EngineConfigurationManager. updateEngineStates polls EC2 for the ids in
 * the map, refreshes each configuration, drops terminated ones and notifies the listener only when
 * the state differs. Termination goes either straight through terminateAllEngines or through the
 * inner scheduler, which batches ids for 500 ms; both paths end in markTerminatedInstances.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineDiagnostics;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.Debug;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance.InstanceState;
import com.dalvinia.cloud.abstraction.Ec2Operations.InstanceFilter;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Amazon Web Services engines
 */
class AmazonEngineGroup implements CloudEngineGroup<AmazonCloudEngineConfiguration> {
	/**
	 * Read once when the class loads; when set, polling and registration print their steps to
	 * standard output.
	 */
	private static final boolean DEBUG_ENGINE_STATES = CloudEngineDiagnostics.engineStatesEnabled();

	public AmazonEngineGroup(final AmazonConnection connection) {
		_connection = connection;
		// Wrapped so that single get, put and remove calls coming from polling, termination and
		// the scheduled task are synchronized on the map.
		_engines = Collections.synchronizedMap(new HashMap<String, AmazonCloudEngineConfiguration>());
	}
	
	@Override
	public Collection<AmazonCloudEngineConfiguration> getEngines() {
		// A read-only view backed by the live map, so later additions and removals show through
		// it.
		return Collections.unmodifiableCollection(_engines.values());
	}

	@Override
	public void updateEngineStates(CloudEngineStateChangeListener listener) throws Exception {
		// Returns before any EC2 call when nothing is registered.
		if (_engines.isEmpty()) {
			if (DEBUG_ENGINE_STATES) {
				System.out.println("AmazonEngineGroup.updateEngineStates() - No engines to update (empty list)");
			}
			return;
		}
		
		if (DEBUG_ENGINE_STATES) {
			System.out.println("AmazonEngineGroup.updateEngineStates() - Polling AWS for " + _engines.size() + " engine(s): " + _engines.keySet());
		}
		
		Ec2Operations.InstanceFilter filter = new Ec2Operations.InstanceFilter();
		// The filter gets a copy of the current ids, so engines added while the call runs are not
		// polled this round.
		filter.setInstanceIds(new ArrayList<String>(_engines.keySet()));
		
		final Ec2Operations ec2Ops = _connection.getEc2Operations();
	    List<Ec2Instance> instances = ec2Ops.describeInstances(filter);
	    
	    if (DEBUG_ENGINE_STATES) {
	    	System.out.println("AmazonEngineGroup.updateEngineStates() - AWS returned " + instances.size() + " instance(s)");
	    }
		
	    updateEngineStates(instances, listener);
	}
	
	/**
	 * Updates state of engines based on information from Amazon
	 */
	@SuppressWarnings("null")
	private void updateEngineStates(final List<Ec2Instance> instances, CloudEngineStateChangeListener listener) {
		// A terminated result removes the engine from the map, so later polls stop asking for it;
		// any other state only looks it up, and in both cases the configuration is refreshed and
		// may fire an event.
		for (Ec2Instance instance : instances) {
			final String id = instance.getInstanceId();
			final InstanceState newstate = instance.getState();
			final String publicIp = instance.getPublicIpAddress();
			final String publicDns = instance.getPublicDnsName();

			if (DEBUG_ENGINE_STATES) {
				System.out.println("AmazonEngineGroup.updateEngineStates() - Instance " + id + ": state=" + newstate + ", publicIP=" + publicIp + ", publicDNS=" + publicDns);
			}
			
			final AmazonCloudEngineConfiguration config;
			
			if (InstanceStateTest.isTerminated(newstate)) {
				config = _engines.remove(id);
			} else {
				config = _engines.get(id);
			}
			
			// An instance with no registered configuration, such as one already removed by an
			// earlier terminated result, is logged and skipped.
			if (config == null) {
				Debug.log.out("AmazonEngineGroup.updateEngineStates - got result for unregistered instance: " + id);
				continue;
			}
			
			// Read before the refresh so the comparison below uses the state held from the
			// previous poll.
			final InstanceState oldstate = config.getAbstractionLayerState();
			config.updateFromAbstractionLayer(instance);
	
			// A null old state always counts as a change: old null and new RUNNING fires an event,
			// old PENDING and new RUNNING fires one, old RUNNING and new RUNNING is skipped.
			if (null != oldstate && Utils.equal(newstate, oldstate)) {
				if (DEBUG_ENGINE_STATES) {
					System.out.println("AmazonEngineGroup.updateEngineStates() - State UNCHANGED for " + id + ": " + oldstate + " (no event fired)");
				}
				continue;
			}
			
			CloudAccounts.log.out("engine " + id + " changed state from " + oldstate + " to " + newstate);
			
			if (DEBUG_ENGINE_STATES) {
				System.out.println("AmazonEngineGroup.updateEngineStates() - State CHANGED for " + id + ": " + oldstate + " -> " + newstate + ", firing engineConfigurationStateChanged event");
			}
	
			// The listener gets the refreshed configuration, even for a terminated engine that has
			// just left the map.
			listener.engineConfigurationStateChanged(config);
		}
	}

	@Override
	public void terminateAllEngines(CloudEngineStateChangeListener listener) throws Exception {
		if (_engines.isEmpty()) {
			return;
		}
		
		// If terminateInstances throws, nothing is marked and the exception reaches the caller.
		final List<String> instanceIds = new ArrayList<String>(_engines.keySet());
		CloudAccounts.log.out("Requesting cloud instance shutdown: " + instanceIds);
		
		final Ec2Operations ec2Ops = _connection.getEc2Operations();
		ec2Ops.terminateInstances(instanceIds);

		// Engines stay in the map here; a later poll that reports them terminated removes them.
		markTerminatedInstances(instanceIds, listener);
	}

	/**
	 * Marks instances as such that had been terminated and
	 * sends events about the state updates
	 */
	public void markTerminatedInstances(final List<String> instanceIds, CloudEngineStateChangeListener listener) {
		// Ids not in the map are logged and skipped; each known engine is flagged as termination
		// requested and produces one listener event.
		for (String id : instanceIds) {
			final AmazonCloudEngineConfiguration engine = _engines.get(id);
			
			if (engine == null) {
				CloudAccounts.log.out("terminated unexpected instance: " + id);
				continue;
			}
			
			engine.markAsTerminationRequested();
			CloudAccounts.log.out("engine termination request successful: " + id);

			listener.engineConfigurationStateChanged(engine);
		}
	}

	@Override
	public void discoverActiveEngines(final EngineConfigurationManager ecm) throws Exception {
		// Indexes the connection's launch recipes by id so each discovered instance's image id is
		// matched with one lookup.
		final Map<String, AmazonAMICloudMachineLaunchRecipe> amis = mapAmis(_connection.getCloudLaunchRecipes());

		final Ec2Operations ec2Ops = _connection.getEc2Operations();
		final InstanceFilter filter = new InstanceFilter();
		final List<InstanceState> states = new ArrayList<InstanceState>();
		
		// Only pending and running instances count as active; stopped or shutting-down ones are
		// not registered.
		states.add(InstanceState.PENDING);
		states.add(InstanceState.RUNNING);

		filter.setStates(states);
		
		Debug.log.out("AmazonEngineGroup: querying for active instances");
		final List<Ec2Instance> instances = ec2Ops.describeInstances(filter);

		addDiscoveredAmis(amis, instances, ecm);
	
	}
	
	/**
	 * Registers an engine configuration for each discovered instance,
	 * creating a launch recipe from the instance tags when its AMI is not known
	 */
	private void addDiscoveredAmis(final Map<String, AmazonAMICloudMachineLaunchRecipe> amis, final List<Ec2Instance> instances, EngineConfigurationManager configman) {
		for (Ec2Instance instance : instances) {

			// A known image id reuses the shared recipe; an unknown one gets a fresh recipe under
			// the account's internal id, filled from tags and given the instance's type.
			AmazonAMICloudMachineLaunchRecipe ami = amis.get(instance.getImageId());
			
			if (ami == null) {
				ami = new AmazonAMICloudMachineLaunchRecipe(_connection.getAccount().getInternalId());
				// Public unless the instance's Public tag says otherwise.
				ami.setPublic(true);
				
				// If reading the tags throws, the instance is skipped and no configuration is
				// added for it.
				if (!retrieveTagsFromAbstractionLayer(instance, ami)) {
					continue;
				}
				
				ami.setInstanceType(instance.getInstanceType());
			}
			
            AmazonCloudEngineConfiguration configuration = new AmazonCloudEngineConfiguration(
            		new AmazonEngineIdentifier(instance.getInstanceId(), _connection), instance, ami);

            // Registration here goes through the manager, not directly into this group's map.
            configman.addConfiguration(configuration);

            CloudAccounts.log.out("found a cloud engine: " + instance.getInstanceId() + ", state=" + instance.getState());
		}
	}

	private static Map<String, AmazonAMICloudMachineLaunchRecipe> mapAmis(final Collection<AmazonAMICloudMachineLaunchRecipe> amis) {
		// Twice the recipe count keeps the map under the default 0.75 load factor, e.g. 10 recipes
		// give capacity 20 with room for 15 entries; a duplicate recipe id keeps the later recipe.
		Map<String, AmazonAMICloudMachineLaunchRecipe> amimap = new HashMap<String, AmazonAMICloudMachineLaunchRecipe>(amis.size()*2);

		for (AmazonAMICloudMachineLaunchRecipe ad : amis) {
			amimap.put(ad.getId(), ad);
		}
		
		return amimap;
	}

	/**
	 * Retrieves the name, testcase type and public flag from the
	 * instance tags and sets this data to the ami object.
	 * @return true on success, false on failure
	 */
	private boolean retrieveTagsFromAbstractionLayer(Ec2Instance instance, AmazonAMICloudMachineLaunchRecipe ami) {
		try {
			final Map<String, String> tags = instance.getTags();
			
			// Missing or empty tags still count as success, so the recipe keeps its defaults:
			// public, with no name or testcase type set.
			if (tags == null || tags.isEmpty()) {
				return true;
			}
			
			final String name = tags.get("Name");
			// Blank values are ignored and others trimmed, e.g. a Name tag of " build-7 " sets the
			// name to "build-7".
			if (null != name && !name.trim().isEmpty()) {
				ami.setName(name.trim());
			}

			final String testcaseType = tags.get("wpi:testcase-type");
			if (null != testcaseType && !testcaseType.trim().isEmpty()) {
				ami.setTestcaseType(new TestcaseType(testcaseType.trim()));
			}

			final String publicTag = tags.get("Public");
			if (null != publicTag) {
				// Only "true" in any letter case keeps the recipe public; "TRUE" keeps it, "yes"
				// clears it.
				ami.setPublic("true".equalsIgnoreCase(publicTag.trim()));
			}
			
			return true;
		} catch (Exception e) {
			Debug.log.out("Failed to retrieve tags from instance " + instance.getInstanceId(), e);
			return false;
		}
	}

	@Override
	public void addEngine(CloudEngineConfiguration engine) {
		final AmazonCloudEngineConfiguration azengine = (AmazonCloudEngineConfiguration) engine;
		
		// Checked before touching the map, so the map only holds this connection's instances.
		if (!_connection.getAccount().equals(azengine.getAccount())) {
			throw new IllegalArgumentException("engine under wrong account");
		}
		
		// Adding the same instance id again replaces the earlier configuration.
		_engines.put(azengine.getInstanceId(), azengine);
		
		if (DEBUG_ENGINE_STATES) {
			System.out.println("AmazonEngineGroup.addEngine() - Registered engine: " + azengine.getInstanceId() + 
					", state=" + azengine.getAbstractionLayerState() + 
					", total engines in group: " + _engines.size());
		}
	}

	@Override
	public CloudAccountConfiguration getAccount() {
		return _connection.getAccount();
	}

	@Override
	public void scheduleTermination(CloudEngineConfiguration engine) {
		final AmazonCloudEngineConfiguration azconfig = (AmazonCloudEngineConfiguration) engine;

		if (!getAccount().equals(azconfig.getAccount())) {
			throw new IllegalArgumentException("engine associated to different account");
		}
		
		// Only queues the id; the EC2 call happens later on the scheduling service.
		_termination_scheduler.terminateInstance(azconfig.getInstanceId());
	}

	/**
	 * Serializes multiple request for instance terminations
	 * to a single request.
	 */
	class TerminateInstancesScheduler {
		/**
		 * @return true if this instance was not already scheduled to be terminated
		 */
		public synchronized boolean terminateInstance(String id) {
			// The sorted set drops duplicates, so an id requested twice before the batch runs is
			// sent once and the second call returns false.
			final boolean added = _pending_instances.add(id);
			if (added) {
				ensureScheduled();
			}
			return added;
		}
		
		private synchronized void ensureScheduled() {
			// At most one task waits at a time; requests arriving during the delay join the batch
			// already queued.
			if (_scheduled) {
				return;
			}
			
			// Ids requested at 0 ms and 200 ms both go out in one terminateInstances call when the
			// task runs at 500 ms.
			EngineConfigurationManager.INSTANCE.getCloudEngineManager().getCloudEngineTaskSchedulingService().schedule(new Runnable() {
				@Override
				public void run() {
					final String[] instances = getInstancesAndResetScheduling();
					// A drain with no ids makes no EC2 call.
					if (instances.length == 0) {
						return;
					}
					
					try {
						final Ec2Operations ec2Ops = _connection.getEc2Operations();
						// Engines are marked only after this call returns without throwing.
						ec2Ops.terminateInstances(Arrays.asList(instances));					
						
						// at this point we know that it is safe to change engine state,
						// we need to send event
						markTerminatedInstances(Arrays.asList(instances), EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher());
					} catch (final Exception exception) {
						// The ids were already cleared from the pending set, so they are not
						// retried; each still-registered engine gets a failure event instead.
						CloudAccounts.log.out("engine termination request failed: " + StringUtils.printArray(instances), exception);
						CloudEngineStateChangeListener listener = EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher();
						for (String id : instances) {
							final AmazonCloudEngineConfiguration config = _engines.get(id);
							if (null != config) {
								listener.engineConfigurationStateChangeFailed(config, exception);
							}
						}
						
					}
				}
			}, 500, TimeUnit.MILLISECONDS);
			
			// Set after schedule returns, inside the same lock; if schedule throws the flag stays
			// false and the next new id tries again.
			_scheduled = true;
		}
		
		/**
		 * @return instances that needs to be terminated
		 */
		synchronized String[] getInstancesAndResetScheduling() {
			// Copy, clear and reset happen under one lock, so an id added just after the drain
			// starts a new task instead of being lost; the array is in sorted id order.
			String[] results = _pending_instances.toArray(StringUtils.EMPTY_STRING_ARRAY);
			_pending_instances.clear();
			_scheduled = false;
			return results;
		}
		
		/**
		 * Guarded by the scheduler's monitor; true from scheduling until the task drains the set.
		 */
		private boolean _scheduled = false;
		private final Set<String> _pending_instances = new TreeSet<String>();
	}
	
	/**
	 * Keyed by EC2 instance id and shared by polling, termination and the scheduler's task.
	 */
	final Map<String, AmazonCloudEngineConfiguration> _engines;
	final AmazonConnection _connection;
	
	/**
	 * One scheduler per group, so batching happens per account connection.
	 */
	final TerminateInstancesScheduler _termination_scheduler = new TerminateInstancesScheduler();
	
}
