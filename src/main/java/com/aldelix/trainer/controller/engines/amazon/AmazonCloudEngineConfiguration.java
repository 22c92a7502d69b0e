package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.util.TextFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.EngineStatus;
import com.dalvinia.cloud.abstraction.PowerState;
import com.dalvinia.cloud.abstraction.ProvisioningState;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A cloud engine running in Amazon EC2.
 */
public class AmazonCloudEngineConfiguration extends CloudEngineConfiguration
{
	public AmazonCloudEngineConfiguration(
		AmazonEngineIdentifier engine_id,
		Ec2Operations.Ec2Instance ec2Instance,
		AmazonAMICloudMachineLaunchRecipe ami)
	{
		// A null recipe leaves the testcase type null.
		super(ami != null ? ami.getTestcaseType() : null);

		_engine_id = engine_id;
		// Snapshots are replaced whole through this reference, so readers never lock. Each get()
		// may see a newer snapshot than an earlier get() in the same method.
		_description = new AtomicReference<>(ec2Instance);
	}

	/**
	 * Legacy accessor for the connection of this engine's account. New code should
	 * use the engine identifier to make EC2 calls.
	 */
	@Deprecated
	public AmazonConnection getConnection()
	{
		return _engine_id.getConnection();
	}

	/**
	 * STOPPING already counts as finished. A null state does not.
	 */
	@Override
	public boolean isFinishedRunning()
	{
		// If termination was requested, the engine has finished running regardless
		// of what the abstraction-layer-side instance state has caught up to.
		if (_termination_state != null)
			return true;

		Ec2Operations.Ec2Instance.InstanceState s = _description.get().getState();
		if (null == s)
			return false;

		if	(s == Ec2Operations.Ec2Instance.InstanceState.STOPPED
			|| s == Ec2Operations.Ec2Instance.InstanceState.TERMINATED
			|| s == Ec2Operations.Ec2Instance.InstanceState.STOPPING
			)
			return true;

		return false;
	}
	@Override
	public boolean hasTerminationInitiated()
	{
		// A termination request is treated as authoritative even before the abstraction layer
		// has observed the transition.
		if	(_termination_state != null
			|| InstanceStateTest.isTerminated(_description.get().getState())
			)
		{
			return true;
		}
		return false;
	}

	@Override
	public String getEngineName()
	{
		return getInstanceId() + " (" + getAccount().getDisplayName() + ")";
	}
	@Override
	public String getTooltip()
	{
		Ec2Operations.Ec2Instance description = _description.get();

		// First, ALWAYS include the instance ID.
		String tip = description.getInstanceId();

		// Then the host name might not always be available.
		String hostname = description.getPublicDnsName();
		if	( (hostname != null)
			&&(hostname.length() > 0)
			)
		{
			tip += " (" + hostname + ")";
		}
		return tip;
	}
	@Override
	public boolean isRunning()
	{
		// Once the terminating state is in effect, the engine is not running from the operator's perspective,
		// whatever the abstraction-layer-side instance state still reports.
		if (_termination_state != null)
			return false;

		return InstanceStateTest.isRunning(_description.get().getState());
	}
	@Override
	public String getStatusDescription()
	{
		if (isEnabled())
			return super.getStatusDescription();
		else
		{
			// Disabled! Determine which kind of disabled state.
			InstanceStateChange termination_state_snapshot = _termination_state;
			Ec2Operations.Ec2Instance.InstanceState current_instance_state = _description.get().getState();
			if	(	(termination_state_snapshot != null)
					&&	(	InstanceStateTest.isRunning(current_instance_state)
							)
					)
			{
				// _termination_state is only set by markAsTerminationRequested, whose target state
				// is TERMINATING, so this returns "terminating".
				return termination_state_snapshot.getCurrentState().name().toLowerCase().replace('_', '-');
			}

			// A state name becomes a text-key suffix by lowercasing and turning '_' into '-'. For
			// example, TERMINATING gives "terminating", and a null state gives "unknown".
			String current_instance_state_string = 
				(current_instance_state != null) ? current_instance_state.name().toLowerCase().replace('_', '-') : "unknown";

			if (hasEnabledAtLeastOnce())
			{
				// So the engine was once enabled/connected, but then it became NOT running!!
				return TextFactory.getText("AmazonCloudEngineConfiguration.disconnected", new Object[]{current_instance_state_string});
			}
			else
			{
				// So the engine never enabled!	We want AmazonCloudEngineConfiguration.current_instance_state for this case.
				return TextFactory.getText("AmazonCloudEngineConfiguration." + current_instance_state_string, new Object[]{current_instance_state_string});
			}				
		}
	}

	@Override
	protected ProvisioningState getProvisioningState()
	{
		// Project the provisioning axis from the latest abstraction-layer-side state.
		return projectCurrentState().getProvisioning();
	}

	@Override
	protected PowerState getPowerState()
	{
		return projectCurrentState().getPower();
	}

	/**
	 * Single-pass projection from the latest abstraction-layer-side state onto the full
	 * {@link EngineStatus}. Both axes derive from one call so the provisioning and power readers agree.
	 */
	private EngineStatus projectCurrentState()
	{
		return Ec2EngineStatusProjection.project(
			getAbstractionLayerState(),
			null
		);
	}

	@Override
	protected String getHost()
	{
		// Prefer the provider-supplied public DNS name; fall back to the public IP when it is missing.
		String hostname = _description.get().getPublicDnsName();
		// A null or empty DNS name falls back to the public IP, which may itself be null;
		// hasValidHostname() then reports false.
		if	( (hostname == null)
			||(hostname.length() == 0)
			)
		{
			hostname = _description.get().getPublicIpAddress();
		}
		return hostname;
	}

	/**
	 * Checks if the engine has a valid hostname assigned.
	 * @return true if getHost() returns a non-empty hostname
	 */
	public boolean hasValidHostname()
	{
		String hostname = getHost();
		if	( (hostname == null)
			||(hostname.length() == 0)
			)
		{
			return false;
		}

		return true;
	}

	public String getPublicIpAddress()
	{
		return _description.get().getPublicIpAddress();
	}

	public String getInstanceId()
	{
		return _description.get().getInstanceId();
	}

	@Override
	public AmazonConfiguration getAccount()
	{
		return _engine_id.getAccount();
	}
	/**
	 * Identity is the engine identifier only, so two objects holding different snapshots of the
	 * same instance are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if	(	(obj instanceof AmazonCloudEngineConfiguration)
			&&	(	_engine_id.equals(((AmazonCloudEngineConfiguration)obj)._engine_id)
				)
			)
		{
			return true;
		}
		return false;
	}
	@Override
	public int hashCode()
	{
		// Apart from the class, only _engine_id feeds the hash, matching what equals compares.
		return getClass().hashCode() ^ _engine_id.hashCode();
	}
	
	/**
	 * Returns the last-known EC2 instance state reported by the abstraction layer.
	 * Operator-side intent such as "the user has requested termination" is tracked separately
	 * and does not change this value.
	 *
	 * @return the most recent abstraction-layer-side InstanceState for this engine, or null if none.
	 */
	public Ec2Operations.Ec2Instance.InstanceState getAbstractionLayerState()
	{
		Ec2Operations.Ec2Instance instance = _description.get();
		return instance != null ? instance.getState() : null;
	}

	/**
	 * Refreshes this configuration from an {@link Ec2Operations.Ec2Instance}. Reports the power state
	 * projected from the new EC2 state and replaces the cached Ec2Instance description.
	 *
	 * @param newInstance the latest Ec2Instance snapshot for this engine.
	 */
	public void updateFromAbstractionLayer(Ec2Operations.Ec2Instance newInstance)
	{
		if (newInstance == null)
			throw new NullPointerException("newInstance");

		// Advance the power axis from the new EC2 state.
		powerStateObserved(Ec2EngineStatusProjection.project(newInstance.getState(), null).getPower());

		_description.set(newInstance);
	}

	/**
	 * Marks this engine's configuration as having been requested to terminate. Records the transition
	 * from the current abstraction-layer state to TERMINATING as the operator-side intent.
	 */
	public void markAsTerminationRequested()
	{
		// Each call overwrites any earlier request and takes the previous state from the snapshot
		// current at that moment. It does not touch _description.
		Ec2Operations.Ec2Instance.InstanceState current_state = getAbstractionLayerState();
		Ec2Operations.Ec2Instance.InstanceState intended_state = Ec2Operations.Ec2Instance.InstanceState.TERMINATING;
		_termination_state = new InstanceStateChange(getInstanceId(), current_state, intended_state);
	}

	/**
	 * Returns the {@link Ec2Operations.Ec2Instance} snapshot for this engine.
	 */
	public Ec2Operations.Ec2Instance getAbstractionLayerInstance()
	{
		return _description.get();
	}

	private final AmazonEngineIdentifier _engine_id;
	private final AtomicReference<Ec2Operations.Ec2Instance> _description;

	/** 
	 * Operator-side record of a termination request. Holds an immutable snapshot of (previous, current state).
	 * The current state is fixed at the moment the operator initiated termination, even if the
	 * abstraction-layer-side record changes later.
	 */
	public static class InstanceStateChange
	{
		public InstanceStateChange(
			String instanceId,
			Ec2Operations.Ec2Instance.InstanceState previousState,
			Ec2Operations.Ec2Instance.InstanceState currentState)
		{
			this.instanceId = instanceId;
			this.previousState = previousState;
			this.currentState = currentState;
		}

		/** Current state of the instance. */
		public Ec2Operations.Ec2Instance.InstanceState getCurrentState()
		{
			return this.currentState;
		}

		/** Previous state of the instance. */
		public Ec2Operations.Ec2Instance.InstanceState getPreviousState()
		{
			return previousState;
		}

		/** Instance ID in question. */ 
		public String getInstanceId()
		{
			return instanceId;
		}

		private final Ec2Operations.Ec2Instance.InstanceState currentState;
		private final Ec2Operations.Ec2Instance.InstanceState previousState;
		private final String instanceId;
	}

	/**
	 * Volatile so that a termination request made on one thread is seen by the status getters on
	 * another. Once set, nothing in this class clears it.
	 */
	private volatile InstanceStateChange _termination_state = null;
}
