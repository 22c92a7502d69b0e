package com.aldelix.trainer.controller.engines;

/**
 * An {@link EngineActivationListener} that ignores every event; subclasses override the ones they need.
 */
public class EngineActivationListenerAdapter implements EngineActivationListener
{
	@Override
	public void engineConfigurationAdded(EngineConfiguration config)
	{
	}

	@Override
	public void engineConfigurationStateChanged(CloudEngineConfiguration config)
	{
	}

	@Override
	public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception ex)
	{
	}

	@Override
	public void engineAutoActivationFailed(CloudEngineConfiguration config, Exception ex)
	{
	}
}
