package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.io.Serializable;

/**
 * What virtual users need to know about the test they play: the load profile, the metric definitions, how to
 * resolve host names and the controller's HTTP settings. The settings are read when the object is made, so they
 * travel with it to remote engines.
 */
public class VUConfigurationData implements Serializable
{
	private static final long serialVersionUID = 3606694880117981818L;

	/**
	 * Configuration for playing the result's profile in this process, without engine metrics (e.g. a replay).
	 */
	public VUConfigurationData(LoadtestResult result)
	{
		this(result, null, LocalHostnameResolverFactory.INSTANCE);
	}

	/**
	 * @param result        The test; its profile is null for an idle configuration.
	 * @param engine_def    The definitions of the engine's own metrics, or null.
	 * @param resolver      Resolves host names for the users.
	 */
	VUConfigurationData(LoadtestResult result, EngineMetricSetDefinition engine_def, HostnameResolverFactory resolver)
	{
		_name = result.getName();
		_profile = result.getLoadProfile();
		_description = new TestConfigurationDescription(result.getTestId(), result.getDefinition().getTestSummaryDefinition(), engine_def);
		_resolver = resolver;

		SystemProperties props = SystemProperties.getInstance();
		_preserve_raw_content = props.isPlaybackCaptureRawContent();
		_http_timeout_ms = props.getVuHttpTimeout().toMilliSeconds();
		_strict_ssl_checks = props.willUseStrictSslSecurityChecks();
		_max_ip_connection_attempts = props.getMaxIpConnectionAttemptsPerHostname();
		_dynamic_redirect_support = props.getDynamicRedirectSupport();
	}

	/**
	 * @return The test's name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * @return The profile to play, or null for an idle configuration.
	 */
	public LoadProfile getLoadProfile()
	{
		return _profile;
	}

	public TestConfigurationDescription getTestDescription()
	{
		return _description;
	}

	public HostnameResolverFactory getHostnameResolver()
	{
		return _resolver;
	}

	public boolean getVuPreserveRawContent()
	{
		return _preserve_raw_content;
	}

	/**
	 * @return The HTTP timeout of virtual users, in ms.
	 */
	public long getVuHttpTimeout()
	{
		return _http_timeout_ms;
	}

	public boolean getUseStrictSslSecurityChecks()
	{
		return _strict_ssl_checks;
	}

	public int getMaxIPConnectionAttemptsPerHostname()
	{
		return _max_ip_connection_attempts;
	}

	public boolean getDynamicRedirectSupport()
	{
		return _dynamic_redirect_support;
	}

	private final String _name;
	private final LoadProfile _profile;
	private final TestConfigurationDescription _description;
	private final HostnameResolverFactory _resolver;
	private final boolean _preserve_raw_content;
	private final long _http_timeout_ms;
	private final boolean _strict_ssl_checks;
	private final int _max_ip_connection_attempts;
	private final boolean _dynamic_redirect_support;
}
