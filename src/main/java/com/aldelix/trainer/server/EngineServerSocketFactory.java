package com.aldelix.trainer.server;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the server sockets an engine listens on, bound to a configured address (all
 * interfaces when none is configured).
 */
public class EngineServerSocketFactory implements RMIServerSocketFactory, Serializable
{
	private EngineServerSocketFactory(String address)
	{
		_address = (address == null || address.trim().isEmpty()) ? null : address.trim();
	}

	/**
	 * Returns the factory for the given binding address (null or empty for all interfaces); one
	 * factory exists per address, so RMI shares its listening sockets.
	 */
	public static synchronized EngineServerSocketFactory registerInstance(String address)
	{
		EngineServerSocketFactory factory = new EngineServerSocketFactory(address);
		EngineServerSocketFactory existing = INSTANCES.get(factory._address);
		if (existing != null)
			return existing;
		INSTANCES.put(factory._address, factory);
		return factory;
	}

	public void setPerformancePreferences(int connection_time, int latency, int bandwidth)
	{
		_preferences = new int[] { connection_time, latency, bandwidth };
	}

	/**
	 * Returns the name of the address sockets are bound to; the local host name when bound to all
	 * interfaces.
	 */
	public String getBindingAddressName() throws UnknownHostException
	{
		if (_address == null)
			return InetAddress.getLocalHost().getHostName();
		return InetAddress.getByName(_address).getHostName();
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException
	{
		ServerSocket socket = new ServerSocket();
		try
		{
			if (_preferences != null)
				socket.setPerformancePreferences(_preferences[0], _preferences[1], _preferences[2]);
			socket.setReuseAddress(true);
			InetSocketAddress endpoint = _address == null ? new InetSocketAddress(port)
					: new InetSocketAddress(InetAddress.getByName(_address), port);
			socket.bind(endpoint);
			return socket;
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof EngineServerSocketFactory
				&& java.util.Objects.equals(_address, ((EngineServerSocketFactory) o)._address);
	}

	@Override
	public int hashCode()
	{
		return _address == null ? 0 : _address.hashCode();
	}

	private final String _address;
	private int[] _preferences;
	private static final Map<String, EngineServerSocketFactory> INSTANCES = new HashMap<String, EngineServerSocketFactory>();
	private static final long serialVersionUID = 1L;
}
