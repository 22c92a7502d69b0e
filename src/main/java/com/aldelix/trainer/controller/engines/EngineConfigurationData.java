package com.aldelix.trainer.controller.engines;

import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.TransferableResolverFactory;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Everything a playback engine needs to run its part of a test (or to sit idle reporting live data), sent to it
 * before the test: the users' configuration, the engine's data sets and repeat limits, the proxy setup, and the
 * controller's time zone and system properties that engines must share.
 */
public class EngineConfigurationData implements Serializable
{
	private static final long serialVersionUID = -1902398211702442880L;

	/**
	 * @param result          The test.
	 * @param engine_def      The definitions of the engine's own metrics.
	 * @param psp             The engine's data sets.
	 * @param max_repeats     The engine's share of the testcases' repeat limits, or null.
	 * @param system_properties Controller system properties to apply on the engine (see {@link #mapSystemProperties}).
	 * @param proxy_strategy  How the users choose proxies.
	 * @param reproxify       True to rewrite HTTP testcases for the proxies.
	 * @param resolver        Resolves host names for the users.
	 * @param connection_diagnostic_period How often connection diagnostics are logged, or null for never.
	 */
	public EngineConfigurationData(LoadtestResult result, EngineMetricSetDefinition engine_def, ParameterSetProvider psp,
			int[] max_repeats, Map<String, String> system_properties, ProxySelectionStrategy proxy_strategy,
			boolean reproxify, TransferableResolverFactory resolver, Duration connection_diagnostic_period)
	{
		_vu_config = new VUConfigurationData(result, engine_def, resolver != null ? resolver : LocalHostnameResolverFactory.INSTANCE);
		_psp = psp;
		_max_repeats = max_repeats == null ? null : max_repeats.clone();
		_system_properties = system_properties == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(system_properties);
		_proxy_strategy = proxy_strategy;
		_reproxify = reproxify;
		_connection_diagnostic_period = connection_diagnostic_period;
		_time_zone = TimeZone.getDefault();
		// An idle configuration starts its live data now.
		_test_start_time = result.getStartTime() > 0 ? result.getStartTime() : System.currentTimeMillis();
	}

	/**
	 * Configuration that makes an engine sit idle, reporting live data for the given definitions of the result
	 * (normally that of the configurable live service).
	 */
	public static EngineConfigurationData createIdleTestConfigurationData(LoadtestResult result, EngineMetricSetDefinition engine_def)
	{
		return new EngineConfigurationData(result, engine_def, null, null, null, null, false, null, null);
	}

	/**
	 * @return The current values of the named controller system properties; a missing property maps to null.
	 */
	public static Map<String, String> mapSystemProperties(String... names)
	{
		SystemProperties props = SystemProperties.getInstance();
		Map<String, String> values = new LinkedHashMap<String, String>();
		for(String name : names)
			values.put(name, props.getProperty(name));
		return values;
	}

	/**
	 * @return The test's name.
	 */
	public String getName()
	{
		return _vu_config.getName();
	}

	public VUConfigurationData getVuConfigurationData()
	{
		return _vu_config;
	}

	/**
	 * @return The controller's time zone, so the engine logs in the same times.
	 */
	public TimeZone getControllerTimeZone()
	{
		return _time_zone;
	}

	/**
	 * Readies the profile for playing on this engine: prepares its entries and sets up the proxies.
	 */
	public void initializeLoadProfile()
	{
		LoadProfile profile = _vu_config.getLoadProfile();
		if(profile == null)
			return;
		profile.prepareForTest();
		if(_proxy_strategy != null)
			profile.configureProxies(_proxy_strategy, _reproxify, _psp);
		TestcasePreparation.prepareForLoadtest(profile);
	}

	/**
	 * @return The engine's data sets, or null for an idle configuration.
	 */
	public ParameterSetProvider getParameterProvider()
	{
		return _psp;
	}

	/**
	 * @return The engine's share of the testcases' repeat limits, or null.
	 */
	public int[] getMaxRepeats()
	{
		return _max_repeats;
	}

	/**
	 * Sets the carried controller system properties on this engine; a null value removes the property.
	 */
	public void applySystemProperties()
	{
		SystemProperties props = SystemProperties.getInstance();
		for(Map.Entry<String, String> entry : _system_properties.entrySet())
		{
			if(entry.getValue() == null)
				props.remove(entry.getKey());
			else
				props.setProperty(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * @return How often connection diagnostics are logged, or null for never.
	 */
	public Duration getConnectionDiagnosticPeriod()
	{
		return _connection_diagnostic_period;
	}

	/**
	 * @return When the test started (ms since 1970); for an idle configuration, when it was made.
	 */
	public long getTestStartTime()
	{
		return _test_start_time;
	}

	private final VUConfigurationData _vu_config;
	private final ParameterSetProvider _psp;
	private final int[] _max_repeats;
	private final LinkedHashMap<String, String> _system_properties;
	private final ProxySelectionStrategy _proxy_strategy;
	private final boolean _reproxify;
	private final Duration _connection_diagnostic_period;
	private final TimeZone _time_zone;
	private final long _test_start_time;
}
