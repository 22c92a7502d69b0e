package com.dalvinia.agent.server;

import com.aldelix.trainer.model.PlaybackError;

/**
 * A failure of the monitoring of a server during a test, recorded among the test's errors.
 */
public class ServerError extends PlaybackError
{
	private static final long serialVersionUID = -6751006103006203187L;

	/**
	 * @param time          When it happened, in ms since the test start.
	 * @param message       What happened.
	 * @param metric_set_id The set ID of the server's definitions.
	 * @param host          The monitored host.
	 */
	public ServerError(long time, String message, int metric_set_id, String host)
	{
		super(time, message, metric_set_id);
		_host = host;
	}

	public String getHost()
	{
		return _host;
	}

	private final String _host;
}
