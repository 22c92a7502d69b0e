package com.dalvinia.cloud.abstraction;

/**
 * Cloud-neutral power state of a load engine machine.
 */
public enum PowerState
{
	STARTING,
	RUNNING,
	STOPPING,
	STOPPED,
	DEALLOCATED
}
