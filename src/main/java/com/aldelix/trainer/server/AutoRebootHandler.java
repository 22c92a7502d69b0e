package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.dalvinia.agent.AgentApplication;

/**
 * Restarts the engine by rebooting its computer (used with the "autoreboot" option, where files
 * of the engine are replaced while the computer restarts). When the reboot cannot be started, the
 * engine program restarts instead.
 */
public class AutoRebootHandler extends AgentApplication.RestartHandler
{
	@Override
	public void restart()
	{
		try
		{
			ShutdownRequest request = SystemFactory.getInstance().getSystem().createShutdownRequest();
			if (request != null && request.execute(true) == 0)
			{
				Debug.log.out("AutoRebootHandler - reboot requested");
				System.exit(RESTART_EXIT_CODE);
			}
		}
		catch (Exception e)
		{
			Debug.log.out("AutoRebootHandler - unable to reboot, restarting the engine instead", e);
		}
		super.restart();
	}
}
