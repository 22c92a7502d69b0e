/*
 * Each static descriptor ties a metric definition and a sample type to a Source, and yields a
 * counter only for a LinuxPerformanceMonitorImp. Each UnixCounter reads its /proc or /sys figures
 * on every collect and keeps its own previous time and totals, so rates and increases are measured
 * per counter and are 0 at its first reading. Instant values (running processes, disk queue,
 * established connections, memory) need no previous reading. The result passes through the
 * descriptor's sample type.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.util.Map;

/**
 * The operating system counters of a Linux host, read from /proc. Running totals are turned into rates per second
 * or increases per reading, measured since the previous reading of the counter.
 */
public class PredefinedUnixCounterDescriptor extends PredefinedCounterDescriptor
{
	private static final long serialVersionUID = -2541209839536616005L;

	/**
	 * How a descriptor's value is read.
	 */
	private enum Source
	{
		/**
		 * Each constant has its own case in UnixCounter.collect; one without a case reaches the
		 * default branch and throws IllegalStateException.
		 */
		CPU_PERCENT, CONTEXT_SWITCHES, RUNNING_PROCESSES, MEMORY_PERCENT,
		DISK_IO_TIME, DISK_SERVICE_TIME, DISK_QUEUE, DISK_READS, DISK_WRITES,
		NET_PACKETS_RX, NET_PACKETS_TX, NET_BYTES_RX, NET_BYTES_TX, NET_ERRORS_RX, NET_ERRORS_TX,
		TCP_ESTABLISHED, TCP_FAILED, TCP_RETRANSMITTED
	}

	/**
	 * The constructor is private, so the public constants below are the only descriptors of this
	 * class.
	 */
	private PredefinedUnixCounterDescriptor(MetricDefinition metric, DataSampleType type, Source source)
	{
		super(metric, type);
		_source = source;
	}

	/**
	 * @return A counter for a Linux monitor; null for other monitors.
	 */
	@Override
	public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException
	{
		// _source is transient, so a descriptor restored by default deserialization has a null
		// source and gets no counter here.
		if(!(monitor instanceof LinuxPerformanceMonitorImp) || _source == null)
			return null;
		// Each call builds a new counter with empty history, so two counters for the same
		// descriptor never share previous readings.
		return new UnixCounter((LinuxPerformanceMonitorImp) monitor, this, _source);
	}

	private final transient Source _source;

	/**
	 * Reads one source; keeps the previous totals for rates.
	 */
	private static final class UnixCounter extends DataCounter
	{
		UnixCounter(LinuxPerformanceMonitorImp monitor, PredefinedUnixCounterDescriptor descriptor, Source source)
		{
			super(monitor, descriptor);
			_linux = monitor;
			_source = source;
		}

		/**
		 * Synchronized because each call reads and replaces _previous_time and _previous.
		 */
		@Override
		public synchronized Number collect() throws PerformanceMonitorException
		{
			long now = System.nanoTime();
			// Seconds since the previous collect, 0 on the first; e.g. two calls 2,500,000,000 ns
			// apart give 2.5.
			double seconds = _previous_time == 0 ? 0 : (now - _previous_time) / 1e9;
			_previous_time = now;
			double value;
			switch(_source)
			{
			case CPU_PERCENT:
			{
				// The numbers of the "cpu" line are cumulative ticks; their sum is all time spent,
				// and fields 3 and 4 are idle and iowait.
				long[] cpu = _linux.readStat("cpu");
				long total = 0;
				for(long ticks : cpu)
					total += ticks;
				// idle and iowait
				long idle = cpu[3] + (cpu.length > 4 ? cpu[4] : 0);
				double[] d = delta(new double[]{total, idle});
				// Busy share of the ticks since the last reading; e.g. totals 1000 then 1200 and
				// idle 800 then 900 give d = [200, 100], so 100 × (200 − 100) / 200 = 50.
				value = d[0] <= 0 ? 0 : 100.0 * (d[0] - d[1]) / d[0];
				break;
			}
			case CONTEXT_SWITCHES:
				// ctxt is a running count of context switches since boot, turned into switches per
				// second.
				value = rate(_linux.readStat("ctxt")[0], seconds);
				break;
			case RUNNING_PROCESSES:
				// procs_running is a current count, so no delta is taken.
				value = _linux.readStat("procs_running")[0];
				break;
			case MEMORY_PERCENT:
			{
				// meminfo values are in kB; the percentage is the share of MemTotal not available.
				Map<String, Long> info = _linux.readMemInfo();
				Long total = info.get("MemTotal");
				Long available = info.get("MemAvailable");
				// Without MemAvailable, free plus buffers plus cache stands in for it; if MemFree
				// is also absent, available stays null.
				if(available == null && info.containsKey("MemFree"))
					available = info.get("MemFree") + info.getOrDefault("Buffers", 0L) + info.getOrDefault("Cached", 0L);
				// Returns null directly, skipping convert, when the total or available figure is
				// missing or the total is 0.
				if(total == null || available == null || total == 0)
					return null;
				// E.g. MemTotal 8,000,000 and available 2,000,000 give 100 × 6,000,000 / 8,000,000
				// = 75.
				value = 100.0 * (total - available) / total;
				break;
			}
			case DISK_IO_TIME:
			{
				// Index 9 is milliseconds spent doing I/O, summed over all whole disks.
				double[] d = delta(new double[]{_linux.readDiskTotals()[9]});
				// At least 1, so a /sys/block that lists no disks does not divide by zero.
				int disks = Math.max(1, _linux.getDiskCount());
				// Busy seconds per elapsed second per disk, capped at 100; e.g. 2 disks busy 1500
				// ms in 1 s give 100 × 1500 / 1000 / 1 / 2 = 75.
				value = seconds <= 0 ? 0 : Math.min(100.0, 100.0 * d[0] / 1000.0 / seconds / disks);
				break;
			}
			case DISK_SERVICE_TIME:
			{
				long[] disk = _linux.readDiskTotals();
				// Busy milliseconds and reads plus writes completed, both taken as increases in
				// one delta call so they share a baseline.
				double[] d = delta(new double[]{disk[9], disk[0] + disk[4]});
				// seconds per transfer
				value = d[1] <= 0 ? 0 : d[0] / 1000.0 / d[1];
				break;
			}
			case DISK_QUEUE:
				// Index 8 is I/Os in progress, an instant value.
				value = _linux.readDiskTotals()[8];
				break;
			case DISK_READS:
				// Indices 0 and 4 are reads and writes completed.
				value = rate(_linux.readDiskTotals()[0], seconds);
				break;
			case DISK_WRITES:
				value = rate(_linux.readDiskTotals()[4], seconds);
				break;
			case NET_PACKETS_RX:
				// Indices 1 and 9 are receive and transmit packets, 0 and 8 receive and transmit
				// bytes, all summed over interfaces other than lo.
				value = rate(_linux.readNetDevTotals()[1], seconds);
				break;
			case NET_PACKETS_TX:
				value = rate(_linux.readNetDevTotals()[9], seconds);
				break;
			case NET_BYTES_RX:
				value = rate(_linux.readNetDevTotals()[0], seconds);
				break;
			case NET_BYTES_TX:
				value = rate(_linux.readNetDevTotals()[8], seconds);
				break;
			case NET_ERRORS_RX:
				// Errors (indices 2 and 10) are reported as the increase since the last reading,
				// not per second.
				value = delta(new double[]{_linux.readNetDevTotals()[2]})[0];
				break;
			case NET_ERRORS_TX:
				value = delta(new double[]{_linux.readNetDevTotals()[10]})[0];
				break;
			case TCP_ESTABLISHED:
				// CurrEstab is a current count; AttemptFails and RetransSegs are running totals.
				value = tcp("CurrEstab");
				break;
			case TCP_FAILED:
				value = delta(new double[]{tcp("AttemptFails")})[0];
				break;
			case TCP_RETRANSMITTED:
				value = rate(tcp("RetransSegs"), seconds);
				break;
			default:
				throw new IllegalStateException("unmapped source " + _source);
			}
			// The constant's sample type converts the double computed above.
			return getDescriptor().getPreferredDataSampleType().convert(value);
		}

		/**
		 * Reads the whole of /proc/net/snmp on each call and fails if the statistic is absent.
		 */
		private long tcp(String name) throws PerformanceMonitorException
		{
			Long value = _linux.readTcpStatistics().get(name);
			if(value == null)
				throw new PerformanceMonitorException("no TCP statistic " + name);
			return value;
		}

		/**
		 * @return The increase of a running total per second since the previous reading; 0 at the first.
		 */
		private double rate(double total, double seconds)
		{
			// delta runs before the seconds check, so the first reading still stores the baseline
			// for the next one.
			double increase = delta(new double[]{total})[0];
			return seconds <= 0 ? 0 : increase / seconds;
		}

		/**
		 * @return The increases of running totals since the previous reading; 0 at the first.
		 */
		private double[] delta(double[] totals)
		{
			// Each counter reads one source, so its totals keep the same length between calls; if
			// they differed, all increases would be 0.
			double[] previous = _previous;
			_previous = totals;
			double[] result = new double[totals.length];
			if(previous != null && previous.length == totals.length)
				for(int i = 0; i < totals.length; i++)
					result[i] = Math.max(0, totals[i] - previous[i]);
			return result;
		}

		private final LinuxPerformanceMonitorImp _linux;
		private final Source _source;
		/**
		 * 0 means no reading has been taken yet.
		 */
		private long _previous_time = 0;
		/**
		 * Totals stored by the previous delta call; null before the first.
		 */
		private double[] _previous = null;
	}

	/**
	 * Service time, disk reads and writes per second and retransmissions use DOUBLE_TYPE; all
	 * other constants use INT_TYPE.
	 */
	public static final PredefinedUnixCounterDescriptor U_PROCESSOR_UTILIZATION = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_PCT, DataSampleType.INT_TYPE, Source.CPU_PERCENT);
	public static final PredefinedUnixCounterDescriptor U_CONTEXT_SWITCHES_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_CONTEXT_SWITCHES_PERSEC, DataSampleType.INT_TYPE, Source.CONTEXT_SWITCHES);
	public static final PredefinedUnixCounterDescriptor U_THREAD_QUEUE_LENGTH = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_PROCESS_QUEUE_LENGTH, DataSampleType.INT_TYPE, Source.RUNNING_PROCESSES);
	public static final PredefinedUnixCounterDescriptor U_MEMORY_UTILIZATION = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.MEMORY_PCT, DataSampleType.INT_TYPE, Source.MEMORY_PERCENT);
	public static final PredefinedUnixCounterDescriptor U_IO_TIME_UTILIZED = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_PCT_IOTIME, DataSampleType.INT_TYPE, Source.DISK_IO_TIME);
	/**
	 * Its value is seconds per transfer, often well below 1.
	 */
	public static final PredefinedUnixCounterDescriptor U_DSK_SERVICE_TIME = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME, DataSampleType.DOUBLE_TYPE, Source.DISK_SERVICE_TIME);
	public static final PredefinedUnixCounterDescriptor U_DSK_QUEUE_LENGTH = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_QUEUE_LENGTH, DataSampleType.INT_TYPE, Source.DISK_QUEUE);
	public static final PredefinedUnixCounterDescriptor U_DSK_READS_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_READS_PERSEC, DataSampleType.DOUBLE_TYPE, Source.DISK_READS);
	public static final PredefinedUnixCounterDescriptor U_DSK_WRITES_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_WRITES_PERSEC, DataSampleType.DOUBLE_TYPE, Source.DISK_WRITES);
	public static final PredefinedUnixCounterDescriptor U_NET_PACK_RX_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC, DataSampleType.INT_TYPE, Source.NET_PACKETS_RX);
	public static final PredefinedUnixCounterDescriptor U_NET_PACK_TX_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC, DataSampleType.INT_TYPE, Source.NET_PACKETS_TX);
	public static final PredefinedUnixCounterDescriptor U_NET_BYTES_RX_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC, DataSampleType.INT_TYPE, Source.NET_BYTES_RX);
	public static final PredefinedUnixCounterDescriptor U_NET_BYTES_TX_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC, DataSampleType.INT_TYPE, Source.NET_BYTES_TX);
	public static final PredefinedUnixCounterDescriptor U_NET_RX_ERRORS = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_RX_ERRORS, DataSampleType.INT_TYPE, Source.NET_ERRORS_RX);
	public static final PredefinedUnixCounterDescriptor U_NET_TX_ERRORS = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_TX_ERRORS, DataSampleType.INT_TYPE, Source.NET_ERRORS_TX);
	public static final PredefinedUnixCounterDescriptor U_TCP_CONNECTIONS_ESTAB = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTIONS_ESTABLISHED, DataSampleType.INT_TYPE, Source.TCP_ESTABLISHED);
	public static final PredefinedUnixCounterDescriptor U_TCP_CONNECTIONS_FAILED = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTION_FAILURES, DataSampleType.INT_TYPE, Source.TCP_FAILED);
	/**
	 * A rate per second, 0 at the counter's first reading.
	 */
	public static final PredefinedUnixCounterDescriptor U_TCP_SEGMENTS_RETRANSMITTED = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC, DataSampleType.DOUBLE_TYPE, Source.TCP_RETRANSMITTED);
}
