/*
 * Bundles the provisioning, power and readiness state of one engine into an immutable value; the
 * constructor checks nothing, so any part may be null, and toString then prints "null" for that
 * part.
 */
package com.dalvinia.cloud.abstraction;

/**
 * A snapshot of the provisioning, power and readiness state of one cloud engine.
 */
public final class EngineStatus
{
	public EngineStatus(ProvisioningState provisioning, PowerState power, EngineReadiness readiness)
	{
		_provisioning = provisioning;
		_power = power;
		_readiness = readiness;
	}

	public ProvisioningState getProvisioning()
	{
		return _provisioning;
	}

	public PowerState getPower()
	{
		return _power;
	}

	public EngineReadiness getReadiness()
	{
		return _readiness;
	}

	@Override
	public String toString()
	{
		return "EngineStatus[" + _provisioning + ", " + _power + ", " + _readiness + "]";
	}

	private final ProvisioningState _provisioning;
	private final PowerState _power;
	private final EngineReadiness _readiness;
}
