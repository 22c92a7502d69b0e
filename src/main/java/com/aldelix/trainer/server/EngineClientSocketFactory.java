package com.aldelix.trainer.server;

import com.dalvinia.util.Duration;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Arrays;
import java.util.Objects;

/**
 * Creates the sockets RMI clients use to reach an engine (or its registry): with a read timeout,
 * performance preferences and, optionally, through a proxy. The factory travels with the
 * engine's remote references; a factory that arrives while a connection override is active
 * (see {@link #setDefaultConnectionForIncomingFactory(Proxy, String)}) takes the proxy of the
 * override.
 */
public class EngineClientSocketFactory implements RMIClientSocketFactory, Serializable
{
	/**
	 * Undoes a connection override.
	 */
	public static class OverrideConnectionRequest
	{
		private OverrideConnectionRequest(ConnectionOverride previous)
		{
			_previous = previous;
		}

		/**
		 * Puts the previous override (if any) back in place.
		 */
		public void restore()
		{
			if (_previous == null)
				OVERRIDE.remove();
			else
				OVERRIDE.set(_previous);
		}

		private final ConnectionOverride _previous;
	}

	private static final class ConnectionOverride
	{
		ConnectionOverride(Proxy proxy, String host)
		{
			_proxy = proxy;
			_host = host;
		}

		final Proxy _proxy;
		final String _host;
	}

	public EngineClientSocketFactory()
	{
	}

	/**
	 * While the override is in place, factories that arrive on this thread (inside remote
	 * references received from the given host) connect through the given proxy.
	 *
	 * @return the request to call {@link OverrideConnectionRequest#restore()} on when done
	 */
	public static OverrideConnectionRequest setDefaultConnectionForIncomingFactory(Proxy proxy, String host)
	{
		ConnectionOverride previous = OVERRIDE.get();
		OVERRIDE.set(new ConnectionOverride(proxy, host));
		return new OverrideConnectionRequest(previous);
	}

	public void setPerformancePreferences(int connection_time, int latency, int bandwidth)
	{
		_preferences = new int[] { connection_time, latency, bandwidth };
	}

	public void setSocketTimeout(Duration timeout)
	{
		setSocketTimeoutMs(timeout == null ? 0 : (int) Math.min(Integer.MAX_VALUE, timeout.toMilliSeconds()));
	}

	/**
	 * Sets the read timeout of new sockets (ms); 0 waits without limit.
	 */
	public void setSocketTimeoutMs(int timeout)
	{
		_timeout = Math.max(0, timeout);
	}

	/**
	 * Sets the proxy sockets connect through; null or a direct proxy connects directly.
	 */
	public void setProxy(Proxy proxy)
	{
		_proxy = proxy;
	}

	public Proxy getProxy()
	{
		return _proxy;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		Socket socket = (_proxy == null || _proxy.type() == Proxy.Type.DIRECT) ? new Socket() : new Socket(_proxy);
		try
		{
			if (_preferences != null)
				socket.setPerformancePreferences(_preferences[0], _preferences[1], _preferences[2]);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(_timeout);
			socket.connect(new InetSocketAddress(host, port), _timeout);
			return socket;
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
	}

	/**
	 * Factories that make the same sockets are equal, so RMI lets the engines of one program (the local engine,
	 * mock engines) share the engine port.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == null || o.getClass() != getClass())
			return false;
		EngineClientSocketFactory other = (EngineClientSocketFactory) o;
		return _timeout == other._timeout && Arrays.equals(_preferences, other._preferences) && Objects.equals(_proxy, other._proxy);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(_preferences) * 31 + _timeout;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		ConnectionOverride override = OVERRIDE.get();
		if (override != null && override._proxy != null)
			_proxy = override._proxy;
	}

	private int[] _preferences;
	private int _timeout;
	private transient Proxy _proxy;
	private static final ThreadLocal<ConnectionOverride> OVERRIDE = new ThreadLocal<ConnectionOverride>();
	private static final long serialVersionUID = 1L;
}
