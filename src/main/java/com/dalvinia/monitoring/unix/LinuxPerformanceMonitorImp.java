package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the counters of this Linux host from the kernel's /proc and /sys files.
 */
public class LinuxPerformanceMonitorImp extends SystemPerformanceMonitorImp
{
	public LinuxPerformanceMonitorImp()
	{
		this(new File("/proc"), new File("/sys/block"));
	}

	/**
	 * @param proc The proc file system.
	 * @param block The folder listing the block devices (disks).
	 */
	public LinuxPerformanceMonitorImp(File proc, File block)
	{
		_proc = proc;
		_block = block;
	}

	@Override
	public String getHostName()
	{
		return null;
	}

	/**
	 * @return The lines of a file under /proc.
	 */
	List<String> readProcFile(String name) throws PerformanceMonitorException
	{
		try
		{
			return Files.readAllLines(new File(_proc, name).toPath(), StandardCharsets.US_ASCII);
		}
		catch(IOException e)
		{
			throw new PerformanceMonitorException("unable to read /proc/" + name, e);
		}
	}

	/**
	 * @return The numbers following the first word of the /proc/stat line starting with the key, e.g. "cpu".
	 */
	long[] readStat(String key) throws PerformanceMonitorException
	{
		for(String line : readProcFile("stat"))
		{
			String[] fields = line.trim().split("\\s+");
			if(fields.length > 1 && fields[0].equals(key))
				return parse(fields, 1, fields.length);
		}
		throw new PerformanceMonitorException("no '" + key + "' in /proc/stat");
	}

	/**
	 * @return /proc/meminfo, in kB per key.
	 */
	Map<String, Long> readMemInfo() throws PerformanceMonitorException
	{
		Map<String, Long> info = new LinkedHashMap<String, Long>();
		for(String line : readProcFile("meminfo"))
		{
			int colon = line.indexOf(':');
			if(colon < 0)
				continue;
			String[] value = line.substring(colon + 1).trim().split("\\s+");
			try
			{
				info.put(line.substring(0, colon).trim(), Long.valueOf(value[0]));
			}
			catch(NumberFormatException e)
			{
				// not a number; skip
			}
		}
		return info;
	}

	/**
	 * @return The totals over all network interfaces but loopback: the 16 numbers of /proc/net/dev (receive
	 *         bytes, packets, errs, drop, fifo, frame, compressed, multicast, then the same 8 for transmit).
	 */
	long[] readNetDevTotals() throws PerformanceMonitorException
	{
		long[] totals = new long[16];
		for(String line : readProcFile("net/dev"))
		{
			int colon = line.indexOf(':');
			if(colon < 0)
				continue;
			String iface = line.substring(0, colon).trim();
			if(iface.equals("lo"))
				continue;
			String[] fields = line.substring(colon + 1).trim().split("\\s+");
			long[] values = parse(fields, 0, Math.min(fields.length, 16));
			for(int i = 0; i < values.length; i++)
				totals[i] += values[i];
		}
		return totals;
	}

	/**
	 * @return The totals over the whole disks (not partitions, loop or RAM devices) of the 11 numbers of
	 *         /proc/diskstats that follow the device name: reads completed, reads merged, sectors read, ms reading,
	 *         writes completed, writes merged, sectors written, ms writing, I/Os in progress, ms doing I/O, weighted
	 *         ms doing I/O.
	 */
	long[] readDiskTotals() throws PerformanceMonitorException
	{
		Set<String> disks = getDisks();
		long[] totals = new long[11];
		for(String line : readProcFile("diskstats"))
		{
			String[] fields = line.trim().split("\\s+");
			if(fields.length < 14 || !disks.contains(fields[2]))
				continue;
			long[] values = parse(fields, 3, 14);
			for(int i = 0; i < values.length; i++)
				totals[i] += values[i];
		}
		return totals;
	}

	/**
	 * @return The number of whole disks.
	 */
	int getDiskCount()
	{
		return getDisks().size();
	}

	/**
	 * @return The "Tcp:" values of /proc/net/snmp by name, e.g. "CurrEstab".
	 */
	Map<String, Long> readTcpStatistics() throws PerformanceMonitorException
	{
		String[] names = null;
		for(String line : readProcFile("net/snmp"))
		{
			if(!line.startsWith("Tcp:"))
				continue;
			String[] fields = line.substring(4).trim().split("\\s+");
			if(names == null)
			{
				names = fields;
				continue;
			}
			Map<String, Long> stats = new LinkedHashMap<String, Long>();
			for(int i = 0; i < names.length && i < fields.length; i++)
			{
				try
				{
					stats.put(names[i], Long.valueOf(fields[i]));
				}
				catch(NumberFormatException e)
				{
					// not a number; skip
				}
			}
			return stats;
		}
		throw new PerformanceMonitorException("no TCP statistics in /proc/net/snmp");
	}

	private Set<String> getDisks()
	{
		Set<String> disks = new HashSet<String>();
		String[] names = _block.list();
		if(names != null)
			for(String name : names)
				if(!name.startsWith("loop") && !name.startsWith("ram") && !name.startsWith("zram"))
					disks.add(name);
		return disks;
	}

	private static long[] parse(String[] fields, int from, int to) throws PerformanceMonitorException
	{
		try
		{
			return Arrays.stream(fields, from, to).mapToLong(Long::parseLong).toArray();
		}
		catch(NumberFormatException e)
		{
			throw new PerformanceMonitorException("unexpected /proc content: " + Arrays.toString(fields), e);
		}
	}

	private final File _proc;
	private final File _block;
}
