package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;

/**
 * Disables an engine configuration on an engine task thread.
 */
public class EngineDisabler implements Runnable
{
	/**
	 * @param config    The configuration to disable.
	 * @param automatic True if the disable was not asked for by the user; the configuration then keeps its
	 *                  auto-enable setting. A user's disable also switches auto-enable off.
	 */
	public EngineDisabler(EngineConfiguration config, boolean automatic)
	{
		_config = config;
		_automatic = automatic;
	}

	@Override
	public void run()
	{
		try
		{
			if(!_automatic)
				_config.setAutoEnable(false);
			_config.disable();
		}
		catch(RuntimeException ex)
		{
			Debug.log.out("EngineDisabler - unable to disable engine " + _config.getEngineName(), ex);
		}
	}

	private final EngineConfiguration _config;
	private final boolean _automatic;
}
