package com.dalvinia.trainer.playback.fields;

import com.dalvinia.filing.PreferenceFile;

import java.net.URL;
import java.util.Properties;

/**
 * Defaults of the custom rule files (*.properties) of the dynamic field configuration folder.
 */
public final class CustomConfigurationRules
{
	private CustomConfigurationRules()
	{
	}

	/**
	 * Returns the defaults under the properties of a rule file: the name of the rule is the name
	 * of its file when the file gives none.
	 *
	 * @param file the rule file, or null for defaults shared by several files
	 */
	public static Properties createDefaultRuleProperties(PreferenceFile file)
	{
		Properties defaults = new Properties();
		if (file != null)
			defaults.setProperty("detector.name", getDefaultDetectorName(file.getSource()));
		return defaults;
	}

	/**
	 * Returns the name of the rule read from the given file: the file name without its folder and
	 * extension, e.g. "session_cookie" for ".../dfc/session_cookie.properties".
	 */
	public static String getDefaultDetectorName(URL source)
	{
		if (source == null)
			return "custom rule";
		String name = source.getPath();
		int slash = name.lastIndexOf('/');
		if (slash >= 0)
			name = name.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		try
		{
			name = java.net.URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
		}
		catch (Exception e)
		{
			// keep the name as it is in the URL
		}
		return name;
	}
}
