package com.dalvinia.cloud.abstraction;

/**
 * One inbound firewall rule: a protocol, a port range and the source address range it is open to.
 */
public class IngressRule
{
	public IngressRule()
	{
	}

	public IngressRule(String protocol, int from_port, int to_port, String source_ip)
	{
		_protocol = protocol;
		_from_port = from_port;
		_to_port = to_port;
		_source_ip = source_ip;
	}

	public String getProtocol()
	{
		return _protocol;
	}

	public void setProtocol(String protocol)
	{
		_protocol = protocol;
	}

	public int getFromPort()
	{
		return _from_port;
	}

	public void setFromPort(int from_port)
	{
		_from_port = from_port;
	}

	public int getToPort()
	{
		return _to_port;
	}

	public void setToPort(int to_port)
	{
		_to_port = to_port;
	}

	/**
	 * @return The source address range, e.g. "0.0.0.0/0" or "*".
	 */
	public String getSourceIp()
	{
		return _source_ip;
	}

	public void setSourceIp(String source_ip)
	{
		_source_ip = source_ip;
	}

	@Override
	public String toString()
	{
		return _protocol + " " + _from_port + "-" + _to_port + " from " + _source_ip;
	}

	private String _protocol;
	private int _from_port;
	private int _to_port;
	private String _source_ip;
}
