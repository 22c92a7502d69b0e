package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.monitoring.unix.LinuxPerformanceMonitorImp;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host system on Linux (and other Unix systems): processor, steal and disk figures come from
 * /proc/stat and /proc/diskstats, memory from /proc/meminfo, performance counters from the Linux
 * performance monitor. Figures that /proc does not offer fall back to what the Java runtime
 * reports.
 */
public class LinuxSystem extends AbstractSystem implements Serializable
{
	LinuxSystem()
	{
		_solaris = System.getProperty("os.name", "").toLowerCase().contains("sunos");
	}

	/**
	 * Returns the monitor of this host's performance counters (read from /proc); on Solaris
	 * there is none.
	 */
	@Override
	public synchronized SystemPerformanceMonitor getLocalPerformanceMonitor()
	{
		if (_monitor == null && !_solaris)
			_monitor = new SystemPerformanceMonitor(new LinuxPerformanceMonitorImp());
		return _monitor;
	}

	@Override
	public boolean isLinux()
	{
		return !_solaris;
	}

	@Override
	public boolean isSolaris()
	{
		return _solaris;
	}

	/**
	 * Returns the share of processor time not spent idle (or waiting for I/O) since the previous
	 * reading.
	 */
	@Override
	public int getLoad()
	{
		long[] delta = cpuDelta();
		if (delta == null)
			return super.getLoad();
		long total = delta[0];
		if (total <= 0)
			return _last_load;
		_last_load = (int) (100 * (total - delta[1]) / total);
		return _last_load;
	}

	/**
	 * Returns the share of processor time stolen by the hypervisor since the previous reading.
	 */
	@Override
	public int getStealPercent()
	{
		long[] delta = cpuDelta();
		if (delta == null || delta[0] <= 0)
			return 0;
		return (int) (100 * delta[2] / delta[0]);
	}

	/**
	 * Returns {total, idle, steal} jiffies since the previous reading, or null when /proc/stat
	 * cannot be read. A first reading (or one long after the last) is taken over a short pause.
	 */
	private synchronized long[] cpuDelta()
	{
		long now = System.currentTimeMillis();
		if (_cpu_delta != null && now - _cpu_delta_time < MIN_SAMPLE_INTERVAL)
			return _cpu_delta;
		long[] current = readCpu();
		if (current == null)
			return null;
		if (_cpu_sample == null || now - _cpu_sample_time > MAX_SAMPLE_AGE)
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			_cpu_sample = current;
			current = readCpu();
			if (current == null)
				return null;
		}
		long[] delta = new long[3];
		for (int i = 0; i < 3; i++)
			delta[i] = current[i] - _cpu_sample[i];
		_cpu_sample = current;
		_cpu_sample_time = now;
		_cpu_delta = delta;
		_cpu_delta_time = now;
		return delta;
	}

	/**
	 * Reads the summary line of /proc/stat: returns {total, idle + iowait, steal}.
	 */
	private static long[] readCpu()
	{
		try
		{
			for (String line : Files.readAllLines(Paths.get("/proc/stat"), StandardCharsets.US_ASCII))
			{
				if (!line.startsWith("cpu "))
					continue;
				String[] fields = line.trim().split("\\s+");
				long total = 0;
				// user nice system idle iowait irq softirq steal (guest time is part of user)
				for (int i = 1; i < fields.length && i <= 8; i++)
					total += Long.parseLong(fields[i]);
				long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
				long steal = fields.length > 8 ? Long.parseLong(fields[8]) : 0;
				return new long[] { total, idle, steal };
			}
		}
		catch (IOException | RuntimeException e)
		{
			if (!_warned_cpu)
			{
				_warned_cpu = true;
				Debug.log.out("LinuxSystem - unable to read /proc/stat", e);
			}
		}
		return null;
	}

	/**
	 * Returns the share of time the busiest disk was busy since the previous call, or -1 before
	 * the second call or when /proc/diskstats cannot be read.
	 */
	@Override
	public synchronized int getDiskUtilization() throws Exception
	{
		Map<String, Long> ticks = readDiskTicks();
		long now = System.currentTimeMillis();
		int result = -1;
		if (ticks != null && _disk_ticks != null && now > _disk_time)
		{
			long busiest = 0;
			for (Map.Entry<String, Long> disk : ticks.entrySet())
			{
				Long previous = _disk_ticks.get(disk.getKey());
				if (previous != null)
					busiest = Math.max(busiest, disk.getValue() - previous);
			}
			result = (int) Math.min(100, 100 * busiest / (now - _disk_time));
		}
		if (ticks != null)
		{
			_disk_ticks = ticks;
			_disk_time = now;
		}
		return result;
	}

	/**
	 * Returns the milliseconds spent doing I/O for each whole disk (those listed in /sys/block,
	 * except loop and RAM devices).
	 */
	private static Map<String, Long> readDiskTicks()
	{
		try
		{
			Set<String> disks = new HashSet<String>();
			String[] names = new File("/sys/block").list();
			if (names != null)
				for (String name : names)
					if (!name.startsWith("loop") && !name.startsWith("ram"))
						disks.add(name);
			List<String> lines = Files.readAllLines(Paths.get("/proc/diskstats"), StandardCharsets.US_ASCII);
			Map<String, Long> result = new HashMap<String, Long>();
			for (String line : lines)
			{
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 13 || !disks.contains(fields[2]))
					continue;
				result.put(fields[2], Long.parseLong(fields[12]));
			}
			return result;
		}
		catch (IOException | RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * Returns the share of physical memory in use, from MemTotal and MemAvailable of
	 * /proc/meminfo.
	 */
	@Override
	public int getHostMemoryUsage() throws Exception
	{
		long total = -1, available = -1;
		try
		{
			for (String line : Files.readAllLines(Paths.get("/proc/meminfo"), StandardCharsets.US_ASCII))
			{
				if (line.startsWith("MemTotal:"))
					total = parseKb(line);
				else if (line.startsWith("MemAvailable:"))
					available = parseKb(line);
			}
		}
		catch (IOException e)
		{
			return super.getHostMemoryUsage();
		}
		if (total <= 0 || available < 0)
			return super.getHostMemoryUsage();
		return (int) (100 * (total - available) / total);
	}

	private static long parseKb(String line)
	{
		String[] fields = line.trim().split("\\s+");
		return Long.parseLong(fields[1]);
	}

	private final boolean _solaris;
	private transient SystemPerformanceMonitor _monitor;
	private transient long[] _cpu_sample;
	private transient long _cpu_sample_time;
	private transient long[] _cpu_delta;
	private transient long _cpu_delta_time;
	private transient int _last_load;
	private transient Map<String, Long> _disk_ticks;
	private transient long _disk_time;
	private static boolean _warned_cpu = false;

	/** Readings closer together than this reuse the previous result (ms). */
	private static final long MIN_SAMPLE_INTERVAL = 1000;
	/** A previous reading older than this is not used as a base (ms). */
	private static final long MAX_SAMPLE_AGE = 60000;
	private static final long serialVersionUID = 1L;
}
