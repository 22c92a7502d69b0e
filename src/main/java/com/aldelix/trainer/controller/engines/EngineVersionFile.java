package com.aldelix.trainer.controller.engines;

import com.dalvinia.util.Version;

/**
 * Reads the engine version file. It holds the version either alone ("9.7.4") or as a property line
 * ("version=9.7.4"); blank lines and lines starting with '#' are ignored.
 */
public final class EngineVersionFile
{
	private EngineVersionFile()
	{
	}

	/**
	 * @param content The file's text.
	 * @return The version, or null if the text names none.
	 */
	public static Version fromVersionString(String content)
	{
		if(content == null)
			return null;
		for(String line : content.split("\\r?\\n"))
		{
			line = line.trim();
			if(line.isEmpty() || line.startsWith("#"))
				continue;
			int eq = line.indexOf('=');
			if(eq >= 0)
			{
				if(!line.substring(0, eq).trim().equalsIgnoreCase("version"))
					continue;
				line = line.substring(eq + 1).trim();
				if(line.isEmpty())
					continue;
			}
			return new Version(line);
		}
		return null;
	}
}
