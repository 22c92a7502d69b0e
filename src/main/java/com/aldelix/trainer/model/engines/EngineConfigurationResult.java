package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * One outcome of a launch request: either an engine that was launched or a message (e.g. from a validation).
 */
public class EngineConfigurationResult
{
	public EngineConfigurationResult(String message)
	{
		_message = message;
		_configuration = null;
	}

	public EngineConfigurationResult(EngineConfiguration configuration)
	{
		_message = null;
		_configuration = configuration;
	}

	public static List<EngineConfigurationResult> fromMessages(List<String> messages)
	{
		List<EngineConfigurationResult> result = new ArrayList<EngineConfigurationResult>(messages.size());
		for(String message : messages)
			result.add(new EngineConfigurationResult(message));
		return result;
	}

	public static List<EngineConfigurationResult> fromEngineConfigurations(List<CloudEngineConfiguration> configurations)
	{
		List<EngineConfigurationResult> result = new ArrayList<EngineConfigurationResult>(configurations.size());
		for(CloudEngineConfiguration configuration : configurations)
			result.add(new EngineConfigurationResult(configuration));
		return result;
	}

	/**
	 * @return The message, or null for a launched engine.
	 */
	public String getMessage()
	{
		return _message;
	}

	/**
	 * @return The launched engine, or null for a message.
	 */
	public EngineConfiguration getConfiguration()
	{
		return _configuration;
	}

	@Override
	public String toString()
	{
		return _configuration != null ? _configuration.getEngineName() : _message;
	}

	private final String _message;
	private final EngineConfiguration _configuration;
}
