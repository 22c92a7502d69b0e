package com.aldelix.trainer.controller.engines.azure;

/**
 * Identifies one Azure engine: its VM name within an account's connection. VM names carry the launch's unique
 * resource group name, so they do not repeat.
 */
public final class AzureEngineIdentifier
{
	public AzureEngineIdentifier(String vm_name, AzureConnection connection)
	{
		if(vm_name == null)
			throw new NullPointerException("vm_name");
		if(connection == null)
			throw new NullPointerException("connection");
		_vm_name = vm_name;
		_connection = connection;
	}

	public String getVmName()
	{
		return _vm_name;
	}

	public AzureConnection getConnection()
	{
		return _connection;
	}

	public AzureConfiguration getAccount()
	{
		return _connection.getAccount();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof AzureEngineIdentifier))
			return false;
		AzureEngineIdentifier other = (AzureEngineIdentifier) obj;
		return _vm_name.equals(other._vm_name) && getAccount().equals(other.getAccount());
	}

	@Override
	public int hashCode()
	{
		return _vm_name.hashCode();
	}

	@Override
	public String toString()
	{
		return _vm_name;
	}

	private final String _vm_name;
	private final AzureConnection _connection;
}
