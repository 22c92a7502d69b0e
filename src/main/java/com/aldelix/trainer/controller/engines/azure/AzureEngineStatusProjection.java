package com.aldelix.trainer.controller.engines.azure;

import com.dalvinia.cloud.abstraction.EngineReadiness;
import com.dalvinia.cloud.abstraction.EngineStatus;
import com.dalvinia.cloud.abstraction.PowerState;
import com.dalvinia.cloud.abstraction.ProvisioningState;

import java.time.Instant;

/**
 * Pure projection of Azure's VM provisioning and power state words onto the cloud-neutral {@link EngineStatus}.
 * The words are compared ignoring case, and a "ProvisioningState/" or "PowerState/" prefix is ignored.
 */
final class AzureEngineStatusProjection
{
	private AzureEngineStatusProjection()
	{
	}

	/**
	 * @param provisioning e.g. "Creating", "Succeeded", "Deleting", "Failed"; null while unknown.
	 * @param power e.g. "Starting", "Running", "Stopping", "Stopped", "Deallocating", "Deallocated"; null while unknown.
	 * @return The status, with readiness PROBING.
	 */
	static EngineStatus project(String provisioning, String power)
	{
		return new EngineStatus(projectProvisioning(provisioning), projectPower(power),
				new EngineReadiness(EngineReadiness.ReadinessState.PROBING, null, Instant.now()));
	}

	private static ProvisioningState projectProvisioning(String state)
	{
		String s = normalize(state, "provisioningstate/");
		// Not yet known: treat as being created.
		if(s == null)
			return ProvisioningState.CREATING;
		switch(s)
		{
		case "succeeded":
		case "updating":
		case "migrating":
			return ProvisioningState.SUCCEEDED;
		case "deleting":
		case "deleted":
			return ProvisioningState.DELETING;
		case "failed":
		case "canceled":
			return ProvisioningState.FAILED;
		default:
			return ProvisioningState.CREATING;
		}
	}

	private static PowerState projectPower(String state)
	{
		String s = normalize(state, "powerstate/");
		// Not yet known: treat as starting.
		if(s == null)
			return PowerState.STARTING;
		switch(s)
		{
		case "running":
			return PowerState.RUNNING;
		case "stopping":
		case "deallocating":
			return PowerState.STOPPING;
		case "stopped":
			return PowerState.STOPPED;
		case "deallocated":
			return PowerState.DEALLOCATED;
		default:
			return PowerState.STARTING;
		}
	}

	private static String normalize(String state, String prefix)
	{
		if(state == null)
			return null;
		String s = state.trim().toLowerCase();
		if(s.startsWith(prefix))
			s = s.substring(prefix.length());
		return s.isEmpty() ? null : s;
	}
}
