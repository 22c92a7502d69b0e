package com.aldelix.trainer.controller.engines.amazon;

/**
 * Identifies one EC2 engine: its instance ID within an account's connection. Two identifiers are equal when the
 * instance IDs and the accounts are.
 */
public final class AmazonEngineIdentifier
{
	public AmazonEngineIdentifier(String instance_id, AmazonConnection connection)
	{
		if(instance_id == null)
			throw new NullPointerException("instance_id");
		if(connection == null)
			throw new NullPointerException("connection");
		_instance_id = instance_id;
		_connection = connection;
	}

	public String getInstanceId()
	{
		return _instance_id;
	}

	public AmazonConnection getConnection()
	{
		return _connection;
	}

	public AmazonConfiguration getAccount()
	{
		return _connection.getAccount();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof AmazonEngineIdentifier))
			return false;
		AmazonEngineIdentifier other = (AmazonEngineIdentifier) obj;
		return _instance_id.equals(other._instance_id) && getAccount().equals(other.getAccount());
	}

	@Override
	public int hashCode()
	{
		// The account's hash depends on its region, so only the instance ID is used here.
		return _instance_id.hashCode();
	}

	@Override
	public String toString()
	{
		return _instance_id;
	}

	private final String _instance_id;
	private final AmazonConnection _connection;
}
