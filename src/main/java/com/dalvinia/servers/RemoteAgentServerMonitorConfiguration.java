package com.dalvinia.servers;

import com.aldelix.trainer.server.RemotePlaybackEngine;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.util.Version;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Monitoring of a server through the monitoring agent running on it, reached over RMI at a host and port. It is
 * saved as "host:port".
 */
public class RemoteAgentServerMonitorConfiguration extends ServerMonitorConfiguration implements RemoteAgentConfiguration
{
	public RemoteAgentServerMonitorConfiguration(String host, int port, Proxy proxy)
	{
		_address = InetSocketAddress.createUnresolved(host, port);
		_proxy = proxy;
	}

	/**
	 * Restores a saved configuration.
	 *
	 * @param persisted "host:port"
	 */
	RemoteAgentServerMonitorConfiguration(String persisted)
	{
		int colon = persisted.lastIndexOf(':');
		if(colon <= 0)
			throw new IllegalArgumentException("malformed remote agent persistence: " + persisted);
		_address = InetSocketAddress.createUnresolved(persisted.substring(0, colon), Integer.parseInt(persisted.substring(colon + 1).trim()));
		_proxy = null;
	}

	@Override
	public String getHost()
	{
		return _address.getHostString();
	}

	public int getPort()
	{
		return _address.getPort();
	}

	public Proxy getProxy()
	{
		return _proxy;
	}

	@Override
	String getMonitorString()
	{
		return _address.getHostString() + ":" + _address.getPort();
	}

	/**
	 * @return The control interface of the agent application.
	 */
	@Override
	public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException
	{
		return RemotePlaybackEngine.getAgentControl(_address.getHostString(), _address.getPort(), _proxy);
	}

	/**
	 * @return The agent version found when it was last checked, or null.
	 */
	public Version getVersion()
	{
		return _version;
	}

	public void setVersion(Version version)
	{
		_version = version;
	}

	@Override
	public boolean isAdvancedCapable()
	{
		return true;
	}

	@Override
	public void setAdvancedMode(boolean advanced_mode)
	{
		_advanced_mode = advanced_mode;
	}

	@Override
	public boolean getAdvancedMode()
	{
		return _advanced_mode;
	}

	/**
	 * @return True if the configuration is enabled when the application starts.
	 */
	public boolean getAutoEnable()
	{
		return _auto_enable;
	}

	public void setAutoEnable(boolean auto_enable)
	{
		_auto_enable = auto_enable;
	}

	@Override
	public ServerMonitorType getServerMonitorType()
	{
		return _advanced_mode ? ServerMonitorType.WP_ADVANCED : ServerMonitorType.WP_BASIC;
	}

	@Override
	protected ServerMonitor createMonitor() throws Exception
	{
		return new RemoteAgentServerMonitor(this);
	}

	/**
	 * Checks that the agent answers, has the right version and is idle.
	 */
	@Override
	protected void testEnable() throws Exception
	{
		RemoteAgentServerMonitor.validateApplication(this);
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof RemoteAgentServerMonitorConfiguration))
			return false;
		RemoteAgentServerMonitorConfiguration other = (RemoteAgentServerMonitorConfiguration) obj;
		return getHost().equalsIgnoreCase(other.getHost()) && getPort() == other.getPort();
	}

	@Override
	public int hashCode()
	{
		return getHost().toLowerCase().hashCode() * 31 + getPort();
	}

	@Override
	public String toString()
	{
		return "RemoteAgent[" + getMonitorString() + "]";
	}

	/**
	 * The agent's address.
	 */
	final InetSocketAddress _address;
	private final Proxy _proxy;
	private volatile Version _version = null;
	private volatile boolean _advanced_mode = true;
	private volatile boolean _auto_enable = true;
}
