package com.dalvinia.cloud.abstraction;

/**
 * Cloud-neutral provisioning state of a load engine machine.
 */
public enum ProvisioningState
{
	CREATING,
	SUCCEEDED,
	DELETING,
	FAILED
}
