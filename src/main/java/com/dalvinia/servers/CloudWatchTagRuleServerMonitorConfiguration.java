package com.dalvinia.servers;

import com.aldelix.util.Debug;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/*
 * ServerMonitorConfiguration for a CloudWatch tag-rule in the configured AWS
 * account, identified by {@code _searchTerm}.
 *
 * <p><b>Persistence string format:</b> two URL-encoded fields joined by
 * {@code ||} (double-pipe). Encoding ensures the pipe character never appears
 * inside the encoded values, so the delimiter never collides with user input.
 *
 * <p>All CloudWatch coordination lives in the WpiCore bundle and is reached
 * via {@link CloudWatchMonitorServiceHolder}.
 */
public class CloudWatchTagRuleServerMonitorConfiguration extends ServerMonitorConfiguration
{
	private final String _accountName;
	private final String _searchTerm;

	// Bounded wait when createMonitor() / testEnable() runs before the WpiCore
	// bundle has registered the service impl.
	private static final long SPI_WAIT_TIMEOUT_MS = 2000L;

	/**
	 * A blank term such as "  " is rejected here, the same way the persisted form is rejected
	 * below.
	 */
	public CloudWatchTagRuleServerMonitorConfiguration(String accountName, String searchTerm)
	{
		if (accountName == null || searchTerm == null)
			throw new NullPointerException();
		if (searchTerm.trim().isEmpty())
			throw new IllegalArgumentException("tag rule search term must be non-blank");
		_accountName = accountName;
		_searchTerm = searchTerm;
	}

	CloudWatchTagRuleServerMonitorConfiguration(String persisted)
	{
		// The limit of -1 keeps trailing empty fields, so "acct||" splits into 2 parts and then
		// fails the blank check instead of failing the length check. A third "||" gives 3 parts
		// and is rejected.
		String[] parts = persisted.split("\\|\\|", -1);
		if (parts.length != 2)
			throw new IllegalArgumentException("malformed cloudwatch tag-rule persistence: " + persisted);
		_accountName = decode(parts[0]);
		_searchTerm = decode(parts[1]);
		if (_searchTerm.trim().isEmpty())
			throw new IllegalArgumentException("tag rule search term must be non-blank");
	}

	@Override
	public String getHost()
	{
		return("Tag: " + _searchTerm);
	}

	@Override
	String getMonitorString()
	{
		// Example: account "prod" and term "role=web" give "prod||role%3Dweb". A "|" in a value is
		// written as %7C, so it cannot be read as the delimiter.
		return(encode(_accountName) + "||" + encode(_searchTerm));
	}

	@Override
	public ServerMonitorType getServerMonitorType()
	{
		return(ServerMonitorType.CLOUDWATCH);
	}

	/**
	 * Build the active monitor after priming the AWS plumbing for this rule's
	 * account.
	 */
	@Override
	protected ServerMonitor createMonitor() throws Exception
	{
		ensureSpiInitialized();
		return(new CloudWatchTagRuleServerMonitor(this));
	}

	@Override
	protected void testEnable() throws Exception
	{
		ensureSpiInitialized();
	}

	@Override
	public void disable()
	{
		// The base class disables first, so this config is no longer counted as enabled when the
		// service decides whether to stop polling.
		super.disable();
		// Defer the teardown decision to the service.
		CloudWatchMonitorService svc = CloudWatchMonitorServiceHolder.get();
		if (svc != null)
		{
			try
			{
				svc.shutdownIfNoEnabledConfigs();
			}
			catch (Exception ex)
			{
				Debug.log.out("CloudWatchTagRuleServerMonitorConfiguration: shutdownIfNoEnabledConfigs failed", ex);
			}
		}
	}

	public String getAccountName()
	{
		return(_accountName);
	}

	public String getSearchTerm()
	{
		return(_searchTerm);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof CloudWatchTagRuleServerMonitorConfiguration))
			return(false);
		CloudWatchTagRuleServerMonitorConfiguration that = (CloudWatchTagRuleServerMonitorConfiguration)o;
		// Equality and hashCode use exactly the two persisted fields, matching getMonitorString().
		return(_accountName.equals(that._accountName) && _searchTerm.equals(that._searchTerm));
	}

	@Override
	public int hashCode()
	{
		int h = _accountName.hashCode();
		h = 31 * h + _searchTerm.hashCode();
		return(h);
	}

	/*====================================================================*/
	/* helpers                                                            */
	/*====================================================================*/

	private void ensureSpiInitialized() throws Exception
	{
		CloudWatchMonitorService svc;
		try
		{
			svc = CloudWatchMonitorServiceHolder.awaitImpl(SPI_WAIT_TIMEOUT_MS);
		}
		catch (InterruptedException ie)
		{
			// The interrupt flag is restored before throwing, so callers further up still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new MonitorValidationException("Interrupted waiting for CloudWatch service", ie);
		}
		// A null result is reported as the service not registering within the 2000 ms wait.
		if (svc == null)
			throw new MonitorValidationException("CloudWatch service not registered (WpiCore bundle did not start in time)");
		svc.ensureInitialized(_accountName);
	}

	private static String encode(String s)
	{
		try
		{
			return(URLEncoder.encode(s, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static String decode(String s)
	{
		try
		{
			return(URLDecoder.decode(s, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
