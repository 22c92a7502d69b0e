package com.dalvinia.agent;

import com.aldelix.util.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Lets the operator stop an agent program by typing "exit" (or "quit") on its console. Without a console (the
 * input ends) it stops watching and the program keeps running.
 */
public class ExitWatcher implements Runnable
{
	/**
	 * @param application_name The program's name, shown in the prompt.
	 */
	public ExitWatcher(String application_name)
	{
		_application_name = application_name;
	}

	@Override
	public void run()
	{
		System.out.println("Type \"exit\" to stop " + _application_name + ".");
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		try
		{
			String line;
			while((line = reader.readLine()) != null)
			{
				line = line.trim();
				if(line.equalsIgnoreCase("exit") || line.equalsIgnoreCase("quit"))
				{
					Debug.log.out(_application_name + " stopped from the console");
					System.exit(0);
				}
			}
		}
		catch(IOException e)
		{
			Debug.log.out("ExitWatcher - console unavailable", e);
		}
	}

	private final String _application_name;
}
