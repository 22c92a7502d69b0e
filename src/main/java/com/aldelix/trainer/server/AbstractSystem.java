package com.aldelix.trainer.server;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.util.iSystem;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.process.ProcessKiller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Common part of the host systems: running commands, and defaults for what a system does not
 * offer.
 */
public abstract class AbstractSystem implements iSystem
{
	/**
	 * Runs a command (split at white space) and returns what it wrote to its standard output.
	 */
	public String executeAndRead(String command) throws IOException
	{
		Process process = Runtime.getRuntime().exec(command.trim().split("\\s+"));
		process.getOutputStream().close();
		final InputStream errors = process.getErrorStream();
		Thread drain = new Thread("drain " + command)
		{
			@Override
			public void run()
			{
				try
				{
					errors.transferTo(OutputStreamSink.INSTANCE);
				}
				catch (IOException e)
				{
					// the process ended
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
		ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
		try (InputStream in = process.getInputStream())
		{
			in.transferTo(output);
		}
		try
		{
			process.waitFor();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException("interrupted while running " + command, e);
		}
		return output.toString();
	}

	/** Discards what is written. */
	private static final class OutputStreamSink extends java.io.OutputStream
	{
		@Override
		public void write(int b)
		{
		}

		@Override
		public void write(byte[] b, int off, int len)
		{
		}

		static final OutputStreamSink INSTANCE = new OutputStreamSink();
	}

	public boolean isOSX()
	{
		return false;
	}

	public boolean isWindows()
	{
		return false;
	}

	public boolean isLinux()
	{
		return false;
	}

	public boolean isSolaris()
	{
		return false;
	}

	/**
	 * Returns the processor load (0-100) as the Java runtime reports it, or 0 when unknown.
	 */
	public int getLoad()
	{
		OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
		if (bean instanceof com.sun.management.OperatingSystemMXBean)
		{
			double load = ((com.sun.management.OperatingSystemMXBean) bean).getCpuLoad();
			if (load >= 0)
				return (int) (load * 100.0);
		}
		return 0;
	}

	/**
	 * Returns the share of time the disks were busy (0-100), or -1 when unknown.
	 */
	public int getDiskUtilization() throws Exception
	{
		return -1;
	}

	/**
	 * Returns the share of processor time taken by the hypervisor from a virtual machine.
	 */
	public int getStealPercent()
	{
		return 0;
	}

	/**
	 * Returns the share of physical memory in use (0-100).
	 */
	public int getHostMemoryUsage() throws Exception
	{
		OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
		if (bean instanceof com.sun.management.OperatingSystemMXBean)
		{
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) bean;
			long total = os.getTotalMemorySize();
			if (total > 0)
				return 100 - (int) (100.0 * os.getFreeMemorySize() / total);
		}
		return 0;
	}

	public SystemPerformanceMonitor getLocalPerformanceMonitor()
	{
		return null;
	}

	/**
	 * Returns the keytool program of the running Java installation.
	 */
	public String getKeytool()
	{
		return new File(new File(System.getProperty("java.home"), "bin"), "keytool").getAbsolutePath();
	}

	public String getTaskList() throws IOException
	{
		return executeAndRead("ps -ef");
	}

	public String getTcpExecutableFileNameSuffix()
	{
		return "";
	}

	/**
	 * Returns null: there is no system certificate store to manage.
	 */
	public SystemCertificateStore getRootCertificateStore(boolean user) throws IOException
	{
		return null;
	}

	public ShutdownRequest createShutdownRequest()
	{
		return new ShutdownRequest(new String[] { "sudo", "/sbin/shutdown" }, "-h", "-r", "now");
	}

	/**
	 * Returns null: no dial-up or VPN configuration is known.
	 */
	public RemoteNetworkConfigurationLookup getNetworkConfigLookup()
	{
		return null;
	}

	/**
	 * Returns null: processes are ended through {@link Process#destroy()}.
	 */
	public ProcessKiller getProcessKiller()
	{
		return null;
	}
}
