package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shuts down or restarts the computer with the system's shutdown command.
 */
public class ShutdownRequest
{
	/**
	 * @param command the shutdown program and its leading arguments
	 * @param shutdown_arg the argument that asks for a power-down
	 * @param reboot_arg the argument that asks for a restart
	 * @param trailing_args arguments that follow (e.g. the time)
	 */
	public ShutdownRequest(String[] command, String shutdown_arg, String reboot_arg, String... trailing_args)
	{
		_command = command.clone();
		_shutdown_arg = shutdown_arg;
		_reboot_arg = reboot_arg;
		_trailing_args = trailing_args.clone();
	}

	/**
	 * Returns the command line for a power-down (reboot false) or a restart.
	 */
	public List<String> getCommandLine(boolean reboot)
	{
		List<String> line = new ArrayList<String>(Arrays.asList(_command));
		line.add(reboot ? _reboot_arg : _shutdown_arg);
		line.addAll(Arrays.asList(_trailing_args));
		return line;
	}

	/**
	 * Starts the shutdown command and returns its exit code.
	 */
	public int execute(boolean reboot) throws IOException, InterruptedException
	{
		List<String> line = getCommandLine(reboot);
		Debug.log.out("ShutdownRequest - running " + line);
		Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
		process.getOutputStream().close();
		byte[] output = process.getInputStream().readAllBytes();
		int code = process.waitFor();
		if (code != 0)
			Debug.log.out("ShutdownRequest - " + line + " exited with " + code + ": " + new String(output));
		return code;
	}

	private final String[] _command;
	private final String _shutdown_arg;
	private final String _reboot_arg;
	private final String[] _trailing_args;
}
