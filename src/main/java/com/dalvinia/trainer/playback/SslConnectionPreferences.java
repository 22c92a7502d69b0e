package com.dalvinia.trainer.playback;

import com.aldelix.trainer.model.SystemProperties;

import java.io.Serializable;

/**
 * How SSL/TLS connections to servers are made: the protocol of the SSL context and, optionally,
 * the protocol versions that may be used.
 */
public class SslConnectionPreferences implements Serializable
{
	/**
	 * The preferences for recording: the protocol comes from the recording settings.
	 */
	public static final SslConnectionPreferences RECORDING_CONNECTION_PREFERENCES = new SslConnectionPreferences(null, null)
	{
		@Override
		public String getProtocol()
		{
			return SystemProperties.getInstance().getRecordingSslProtocolPreference();
		}

		private static final long serialVersionUID = 1L;
	};

	/**
	 * @param protocol the name of the SSL context protocol (e.g. "TLS"), or null for "TLS"
	 * @param enabled_protocols the protocol versions to enable, or null for the defaults
	 */
	public SslConnectionPreferences(String protocol, String[] enabled_protocols)
	{
		_protocol = protocol;
		_enabled_protocols = enabled_protocols == null ? null : enabled_protocols.clone();
	}

	public String getProtocol()
	{
		return _protocol == null ? DEFAULT_PROTOCOL : _protocol;
	}

	/**
	 * Returns the protocol versions to enable, or null for the defaults of the runtime.
	 */
	public String[] getEnabledProtocols()
	{
		return _enabled_protocols == null ? null : _enabled_protocols.clone();
	}

	@Override
	public String toString()
	{
		return getProtocol() + (_enabled_protocols == null ? "" : " " + java.util.Arrays.toString(_enabled_protocols));
	}

	public static final String DEFAULT_PROTOCOL = "TLS";
	private final String _protocol;
	private final String[] _enabled_protocols;
	private static final long serialVersionUID = 1L;
}
