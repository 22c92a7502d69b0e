package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

/**
 * Creates the {@link iSystem} for the operating system this program runs on: a Windows system
 * for the Windows version, the macOS system, or the Linux/Unix system.
 */
public class SystemFactory
{
	private SystemFactory()
	{
	}

	public static synchronized SystemFactory getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new SystemFactory();
		return INSTANCE;
	}

	/**
	 * Returns the system, creating it on first use.
	 */
	public synchronized iSystem getSystem()
	{
		if (_system == null)
			_system = createSystem();
		return _system;
	}

	private static iSystem createSystem()
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
		{
			WindowsSystem system = WindowsSystem.createWindowsSystem(System.getProperty("os.version", "0"));
			system.init();
			Debug.log.out("SystemFactory - using " + system.getClass().getSimpleName());
			return system;
		}
		if (os.startsWith("mac") || os.contains("os x") || os.startsWith("darwin"))
			return new OSXSystem();
		return new LinuxSystem();
	}

	private iSystem _system;
	private static SystemFactory INSTANCE;
}
