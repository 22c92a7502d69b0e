package com.dalvinia.analyzer;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Remembers features that were running when the program ended abnormally, so they are not run
 * again automatically. A feature is marked active while it runs; a mark still present at the next
 * start means the program died in it, and the feature is disabled.
 */
public final class FeatureFaultLog
{
	private FeatureFaultLog()
	{
	}

	/**
	 * Disables every feature that was still marked active (run at program start).
	 */
	public static synchronized void checkAndDisableFaults()
	{
		Properties log = load();
		boolean changed = false;
		for (String feature : log.stringPropertyNames())
		{
			if (ACTIVE.equals(log.getProperty(feature)))
			{
				Debug.log.out("FeatureFaultLog - the program ended while " + feature + " was running; the feature is disabled");
				log.setProperty(feature, DISABLED);
				changed = true;
			}
		}
		if (changed)
			store(log);
	}

	private static File getFile()
	{
		return new File(SystemProperties.getPreferencesFile(FILE_NAME));
	}

	private static Properties load()
	{
		Properties log = new Properties();
		File file = getFile();
		if (file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				log.load(in);
			}
			catch (IOException e)
			{
				Debug.log.out("FeatureFaultLog - unable to read " + file, e);
			}
		}
		return log;
	}

	private static void store(Properties log)
	{
		File file = getFile();
		try
		{
			File folder = file.getParentFile();
			if (folder != null)
				folder.mkdirs();
			try (OutputStream out = new FileOutputStream(file))
			{
				log.store(out, "features that failed");
			}
		}
		catch (IOException e)
		{
			Debug.log.out("FeatureFaultLog - unable to write " + file, e);
		}
	}

	private static final String FILE_NAME = "featurefaults.properties";
	private static final String ACTIVE = "active";
	private static final String DISABLED = "disabled";
}
