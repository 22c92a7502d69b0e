/*
 * Tracks one account's registered Azure engines in a map keyed by VM name and drives polling,
 * termination and discovery for them. Polling and bulk termination first group the engines by
 * resource group, so one VM listing or one group deletion covers a whole launch. A poll copies
 * each VM's state into its engine, drops engines whose VM is deleting, deleted or missing, and
 * notifies the listener only when the engine's state key changes. Discovery ignores the map and
 * starts from Azure's resource groups tagged with the account's internal ID.
 */
package com.aldelix.trainer.controller.engines.azure;

import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.Debug;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations.VmView;
import com.dalvinia.cloud.abstraction.EngineStatus;
import com.dalvinia.cloud.abstraction.PowerState;
import com.dalvinia.cloud.abstraction.ProvisioningState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Azure engines of one account. Each launch puts its VMs into a resource group of its own, tagged with the
 * account's internal ID; polling lists the VMs of each group that holds registered engines.
 */
class AzureEngineGroup implements CloudEngineGroup<AzureCloudEngineConfiguration>
{
	/**
	 * The resource group tag naming the account that launched it.
	 */
	static final String ACCOUNT_TAG_KEY = "WPLoadGenAccount";

	/**
	 * The connection supplies the account and the Azure operations used by every cloud call here.
	 */
	AzureEngineGroup(AzureConnection connection)
	{
		_connection = connection;
	}

	@Override
	public Collection<AzureCloudEngineConfiguration> getEngines()
	{
		// A live read-only view of the map. Callers iterating it while other threads add or remove
		// engines must hold the lock on _engines, as scheduleTermination does.
		return Collections.unmodifiableCollection(_engines.values());
	}

	@Override
	public void updateEngineStates(CloudEngineStateChangeListener listener) throws Exception
	{
		// With no registered engines, no Azure call is made.
		if(_engines.isEmpty())
			return;
		AzureResourceManagerOperations ops = _connection.getAzureOperations();
		for(Map.Entry<String, List<AzureCloudEngineConfiguration>> entry : byResourceGroup().entrySet())
		{
			// One listing per resource group, indexed by VM name, so each engine is matched with a
			// single lookup.
			Map<String, VmView> views = new HashMap<String, VmView>();
			for(VmView view : ops.listVirtualMachines(entry.getKey()))
				views.put(view.getName(), view);

			for(AzureCloudEngineConfiguration engine : entry.getValue())
			{
				VmView view = views.get(engine.getVmName());
				if(view == null)
				{
					// The VM (or its whole resource group) is gone.
					view = new VmView(engine.getVmName(), "Deleted", "Deallocated", null);
				}
				// Read before the update so a change can be detected. A null key, as on an
				// engine's first poll, always counts as a change.
				String old_key = engine.getStateKey();
				engine.updateFromAbstractionLayer(view);
				// A missing VM gets the synthetic provisioning state "Deleted", which projects to
				// DELETING. Such engines leave the map here but are still reported below if their
				// key changed.
				if(isGone(view))
					_engines.remove(engine.getVmName());
				if(old_key == null || !old_key.equals(engine.getStateKey()))
				{
					CloudAccounts.log.out("engine " + engine.getVmName() + " changed state from " + old_key + " to " + engine.getStateKey());
					listener.engineConfigurationStateChanged(engine);
				}
			}
		}
	}

	@Override
	public void terminateAllEngines(CloudEngineStateChangeListener listener) throws Exception
	{
		if(_engines.isEmpty())
			return;
		AzureResourceManagerOperations ops = _connection.getAzureOperations();
		// Grouped once, so the log line and the deletions name the same resource groups.
		Map<String, List<AzureCloudEngineConfiguration>> groups = byResourceGroup();
		CloudAccounts.log.out("Requesting deletion of Azure resource groups: " + groups.keySet());
		for(Map.Entry<String, List<AzureCloudEngineConfiguration>> entry : groups.entrySet())
		{
			// Deletion is asynchronous. The engines are only marked here and stay in the map until
			// a later poll finds their VMs gone.
			ops.deleteResourceGroupAsync(entry.getKey());
			for(AzureCloudEngineConfiguration engine : entry.getValue())
			{
				engine.markAsTerminationRequested();
				listener.engineConfigurationStateChanged(engine);
			}
		}
	}

	@Override
	public void discoverActiveEngines(EngineConfigurationManager ecm) throws Exception
	{
		AzureResourceManagerOperations ops = _connection.getAzureOperations();
		Debug.log.out("AzureEngineGroup: querying for active VMs");
		// Every resource group tagged with this account's internal ID is listed, so engines that
		// are not yet in the map are found too.
		for(String rg : ops.listResourceGroupsWithTag(ACCOUNT_TAG_KEY, _connection.getAccount().getInternalId()))
		{
			for(VmView view : ops.listVirtualMachines(rg))
			{
				// VMs already being deleted are skipped, so a group that is being torn down
				// contributes no engines.
				if(isGone(view))
					continue;
				AzureCloudEngineConfiguration engine = new AzureCloudEngineConfiguration(
						new AzureEngineIdentifier(view.getName(), _connection), rg, view);
				// Registered through the manager, not put into _engines here.
				ecm.addConfiguration(engine);
				CloudAccounts.log.out("found a cloud engine: " + view);
			}
		}
	}

	@Override
	public void addEngine(CloudEngineConfiguration engine)
	{
		// Throws ClassCastException for another provider's engine. A second engine with the same
		// VM name replaces the first in the map.
		AzureCloudEngineConfiguration azengine = (AzureCloudEngineConfiguration) engine;
		if(!_connection.getAccount().equals(azengine.getAccount()))
			throw new IllegalArgumentException("engine under wrong account");
		_engines.put(azengine.getVmName(), azengine);
	}

	@Override
	public CloudAccountConfiguration getAccount()
	{
		return _connection.getAccount();
	}

	/**
	 * Deletes the engine's VM on the cloud engine task thread, or its whole resource group once every registered
	 * engine of the group is being terminated.
	 */
	@Override
	public void scheduleTermination(CloudEngineConfiguration engine)
	{
		// The account check runs on the caller's thread, so a mismatch throws before anything is
		// scheduled.
		final AzureCloudEngineConfiguration azengine = (AzureCloudEngineConfiguration) engine;
		if(!getAccount().equals(azengine.getAccount()))
			throw new IllegalArgumentException("engine associated to different account");

		EngineConfigurationManager.INSTANCE.getCloudEngineManager().getCloudEngineTaskSchedulingService().execute(new Runnable()
		{
			@Override
			public void run()
			{
				CloudEngineStateChangeListener listener = EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher();
				try
				{
					AzureResourceManagerOperations ops = _connection.getAzureOperations();
					String rg = azengine.getResourceGroup();
					// Marked before the scan so this engine counts as terminating. Otherwise a
					// registered engine would always keep its own group alive.
					azengine.markAsTerminationRequested();
					boolean whole_group = true;
					// Example: resource group rg-1 holds engines A and B. Terminating A while B is
					// still live deletes only A's VM; terminating B afterwards finds A already
					// initiated and deletes all of rg-1.
					synchronized(_engines)
					{
						for(AzureCloudEngineConfiguration other : getEngines())
							if(rg.equals(other.getResourceGroup()) && !other.hasTerminationInitiated())
								whole_group = false;
					}
					if(whole_group)
						ops.deleteResourceGroupAsync(rg);
					else
						ops.deleteVirtualMachineAsync(rg, azengine.getVmName());
					CloudAccounts.log.out("engine termination request successful: " + azengine.getVmName());
					listener.engineConfigurationStateChanged(azengine);
				}
				catch(Exception ex)
				{
					// Any failure, including one from the Azure calls, is logged and reported to
					// the same listener that receives successes.
					CloudAccounts.log.out("engine termination request failed: " + azengine.getVmName(), ex);
					listener.engineConfigurationStateChangeFailed(azengine, ex);
				}
			}
		});
	}

	/**
	 * @return The registered engines keyed by resource group, in registration order.
	 */
	private Map<String, List<AzureCloudEngineConfiguration>> byResourceGroup()
	{
		// LinkedHashMap keeps the groups in the order their first engine was registered.
		Map<String, List<AzureCloudEngineConfiguration>> groups = new LinkedHashMap<String, List<AzureCloudEngineConfiguration>>();
		List<AzureCloudEngineConfiguration> engines;
		// The map is copied under its lock, so the grouping and the cloud calls that follow run
		// without holding it.
		synchronized(_engines)
		{
			engines = new ArrayList<AzureCloudEngineConfiguration>(_engines.values());
		}
		for(AzureCloudEngineConfiguration engine : engines)
		{
			List<AzureCloudEngineConfiguration> list = groups.get(engine.getResourceGroup());
			if(list == null)
			{
				list = new ArrayList<AzureCloudEngineConfiguration>();
				groups.put(engine.getResourceGroup(), list);
			}
			list.add(engine);
		}
		return groups;
	}

	/**
	 * @return True for a VM that is deleted or being deleted.
	 */
	private static boolean isGone(VmView view)
	{
		// Only the provisioning part decides. "Deleting" or "Deleted" count as gone whatever the
		// power state, while "Failed" does not.
		EngineStatus status = AzureEngineStatusProjection.project(view.getProvisioningState(), view.getPowerState());
		return status.getProvisioning() == ProvisioningState.DELETING;
	}

	private final AzureConnection _connection;
	/**
	 * Synchronized LinkedHashMap keyed by VM name, in registration order. Any iteration over it
	 * must hold its lock.
	 */
	private final Map<String, AzureCloudEngineConfiguration> _engines = Collections.synchronizedMap(new LinkedHashMap<String, AzureCloudEngineConfiguration>());
}
