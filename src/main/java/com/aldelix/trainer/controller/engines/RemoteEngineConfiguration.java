package com.aldelix.trainer.controller.engines;

import com.dalvinia.net.hostname.HostPort;

/**
 * A load engine program running on another machine, reached at a fixed host and RMI registry port.
 */
public class RemoteEngineConfiguration extends BaseRemoteEngineConfiguration
{
	public RemoteEngineConfiguration(HostPort address)
	{
		if(address == null)
			throw new NullPointerException("address");
		_address = address;
	}

	@Override
	public HostPort getAddress()
	{
		return _address;
	}

	@Override
	public String getEngineName()
	{
		return _address.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof RemoteEngineConfiguration && ((RemoteEngineConfiguration) o)._address.equals(_address);
	}

	@Override
	public int hashCode()
	{
		return _address.hashCode();
	}

	private final HostPort _address;
}
