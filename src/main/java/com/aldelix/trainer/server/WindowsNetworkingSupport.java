package com.aldelix.trainer.server;

/**
 * Networking utilities of a Windows system beyond what Java offers. Obtained through
 * {@link WindowsSystem#getAdvancedNetworkingSupport()}.
 */
public class WindowsNetworkingSupport
{
	protected WindowsNetworkingSupport()
	{
	}
}
