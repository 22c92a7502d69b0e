/*
 * Configuration for one RDS DB instance, identified by account, region and instance id. It
 * persists to and restores from an encoded string, waits briefly for the CloudWatch service to
 * register before creating a monitor or test-enabling, and on disable asks that service to stop
 * polling once no config is enabled.
 */
package com.dalvinia.servers;

import com.aldelix.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/*
 * ServerMonitorConfiguration for one CloudWatch-tracked RDS DB instance.
 *
 * <p><b>Persistence:</b> four URL-encoded fields joined by
 * {@code ||}, mirroring the tag-rule monitor's encoding convention. The
 * four fields are accountName, region, dbInstanceId, displayName.
 *
 * <p><b>Monitor creation:</b> {@link #createMonitor()} waits (bounded) for
 * the WpiCore service to register - the same wait pattern
 * {@link CloudWatchTagRuleServerMonitorConfiguration} uses.
 */
public class RDSServerMonitorConfiguration extends ServerMonitorConfiguration
{
	private final String _accountName;
	private final String _region;
	private final String _dbInstanceId;
	private final String _displayName;

	/**
	 * Upper bound, in milliseconds, on waiting for the CloudWatch service to register.
	 */
	private static final long SPI_WAIT_TIMEOUT_MS = 2000L;

	public RDSServerMonitorConfiguration(String accountName, String region, String dbInstanceId, String displayName)
	{
		if (accountName == null || region == null || dbInstanceId == null || displayName == null)
			throw new NullPointerException();
		_accountName = accountName;
		_region = region;
		_dbInstanceId = dbInstanceId;
		_displayName = displayName;
	}

	/**
	 * The -1 limit keeps trailing empty fields, so "a||b||c||" yields four parts with an empty
	 * display name instead of three parts and a rejection. Unlike the public constructor, this one
	 * does no null checks.
	 */
	RDSServerMonitorConfiguration(String persisted)
	{
		String[] parts = persisted.split("\\|\\|", -1);
		if (parts.length != 4)
			throw new IllegalArgumentException("malformed RDS persistence: " + persisted);
		_accountName  = decode(parts[0]);
		_region       = decode(parts[1]);
		_dbInstanceId = decode(parts[2]);
		_displayName  = decode(parts[3]);
	}

	@Override
	public String getHost()
	{
		return(_displayName);
	}

	@Override
	String getMonitorString()
	{
		// Encoding each field turns "|" into "%7C", so a display name of "db|1" becomes "db%7C1"
		// and can never form the delimiter.
		return(encode(_accountName) + "||" + encode(_region) + "||" + encode(_dbInstanceId) + "||" + encode(_displayName));
	}

	@Override
	public ServerMonitorType getServerMonitorType()
	{
		return(ServerMonitorType.CLOUDWATCH);
	}

	@Override
	protected ServerMonitor createMonitor() throws Exception
	{
		ensureSpiInitialized();
		return(new RDSServerMonitor(this));
	}

	@Override
	protected void testEnable() throws Exception
	{
		ensureSpiInitialized();
	}

	@Override
	public void disable()
	{
		// The base disable runs first, so this config is already off when the service checks for
		// remaining enabled configs.
		super.disable();
		CloudWatchMonitorService svc = CloudWatchMonitorServiceHolder.get();
		if (svc != null)
		{
			try
			{
				// Failures are logged and swallowed, so disable never throws.
				svc.shutdownIfNoEnabledConfigs();
			}
			catch (Exception ex)
			{
				Debug.log.out("RDSServerMonitorConfiguration: shutdownIfNoEnabledConfigs failed", ex);
			}
		}
	}

	public String getAccountName() { return(_accountName); }
	public String getRegion() { return(_region); }
	public String getDbInstanceId() { return(_dbInstanceId); }
	public String getDisplayName() { return(_displayName); }

	/**
	 * Display name is excluded from equality, so configs differing only in display name are equal;
	 * hashCode uses the same three fields.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof RDSServerMonitorConfiguration))
			return(false);
		RDSServerMonitorConfiguration that = (RDSServerMonitorConfiguration)o;
		return(_accountName.equals(that._accountName)
				&& _region.equals(that._region)
				&& _dbInstanceId.equals(that._dbInstanceId));
	}

	@Override
	public int hashCode()
	{
		int h = _accountName.hashCode();
		h = 31 * h + _region.hashCode();
		h = 31 * h + _dbInstanceId.hashCode();
		return(h);
	}

	/**
	 * A wait that is interrupted restores the interrupt flag and fails. A timeout returns null and
	 * also fails. Otherwise ensureInitialized may throw for bad credentials or accounts.
	 */
	private void ensureSpiInitialized() throws Exception
	{
		CloudWatchMonitorService svc;
		try
		{
			svc = CloudWatchMonitorServiceHolder.awaitImpl(SPI_WAIT_TIMEOUT_MS);
		}
		catch (InterruptedException ie)
		{
			Thread.currentThread().interrupt();
			throw new MonitorValidationException("Interrupted waiting for CloudWatch service", ie);
		}
		if (svc == null)
			throw new MonitorValidationException("CloudWatch service not registered (WpiCore bundle did not start in time)");
		svc.ensureInitialized(_accountName);
	}

	private static String encode(String s)
	{
		try { return(URLEncoder.encode(s, "UTF-8")); }
		catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
	}

	private static String decode(String s)
	{
		try { return(URLDecoder.decode(s, "UTF-8")); }
		catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
	}
}
