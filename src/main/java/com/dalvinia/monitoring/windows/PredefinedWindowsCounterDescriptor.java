/*
 * Builds a catalogue of Windows performance-counter descriptors, each tying a predefined metric to
 * PDH object and counter names, and turns a descriptor into a live counter for a Windows monitor.
 * A static initializer creates every descriptor once, fixing for each an object name or list of
 * names, a counter name, an instance resolver, optional PDH format flags and an optional
 * post-collection differencing mode. When a monitor asks for a counter, getWindowsPaths builds a
 * base path through createPath and lets the resolver expand it. createPreferredCounterFor then
 * opens one WindowsPerformanceCounter per path, hands several to an AccumulatingDataCounter, and
 * finally wraps the result in a DifferencedCounter or DeltaDataCounter as configured. Cache hit
 * percentages are dependent descriptors built over hit and miss descriptors, and a fixed list
 * groups the CLR, ASP.NET and web-server descriptors.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.AccumulatingDataCounter;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.DeltaDataCounter;
import com.dalvinia.monitoring.DependantCounterDescriptor;
import com.dalvinia.monitoring.DifferencedCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Instances exist only through the static fields, because every constructor is private. No field
 * holds per-monitor state, so one instance serves whichever monitor is passed to its methods.
 */
public class PredefinedWindowsCounterDescriptor extends PredefinedCounterDescriptor {
	
	/**
	 * Holds either a single PDH object name as a String or a String[] of alternative names;
	 * getWindowsPaths branches on exactly these two shapes. Like the other per-instance settings
	 * it is transient, so default Java serialization skips it.
	 */
	private final transient Object _object_name;
	/**
	 * Counter name within the object; createPath localizes it through the monitor's NLS naming
	 * rule.
	 */
	private final transient String _counter_name;
	/**
	 * Passed to setPdhFormatFlags on every WindowsPerformanceCounter this descriptor opens; it is
	 * zero except where the full constructor is called directly.
	 */
	private final transient int _format_flags;
	/**
	 * Expands the base path from createPath into zero or more concrete counter paths. One resolver
	 * instance is shared by many descriptors.
	 */
	private final transient WindowsCounterPathResolver _wildcard_resolver;
	/**
	 * Post-collection mode. A Number wraps the counter in a DifferencedCounter using that number,
	 * Boolean.TRUE wraps it in a DeltaDataCounter, and null or Boolean.FALSE leaves it unwrapped.
	 * Which of these is stored depends on the constructor overload used.
	 */
	private final transient Object _diff_after_collect;
	private static final long serialVersionUID = 5339410710070119978L;

	/**
	 * Each constant is assigned exactly once in the static initializer. Because the fields are
	 * final, the compiler checks that every one is set before the initializer ends.
	 */
	public final static PredefinedWindowsCounterDescriptor W_PROCESSOR_UTILIZATION_PDH;
	public final static PredefinedWindowsCounterDescriptor W_CONTEXT_SWITCHES_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_THREAD_QUEUE_LENGTH;
	public final static PredefinedWindowsCounterDescriptor W_MEMORY_UTILIZATION;
	public final static PredefinedWindowsCounterDescriptor W_CACHE_MEMORY_SIZE;
	public final static PredefinedWindowsCounterDescriptor W_PAGE_READS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_PAGE_WRITES_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_IO_TIME_UTILIZED;
	public final static PredefinedWindowsCounterDescriptor W_DSK_SERVICE_TIME;
	public final static PredefinedWindowsCounterDescriptor W_DSK_QUEUE_LENGTH;
	public final static PredefinedWindowsCounterDescriptor W_DSK_READS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_DSK_WRITES_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_NET_PACK_RX_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_NET_PACK_TX_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_NET_BYTES_RX_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_NET_BYTES_TX_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_NET_RX_ERRORS;
	public final static PredefinedWindowsCounterDescriptor W_NET_TX_ERRORS;
	public final static PredefinedWindowsCounterDescriptor W_TCP_CONNECTIONS_ESTAB;
	public final static PredefinedWindowsCounterDescriptor W_TCP_CONNECTIONS_FAILED;
	public final static PredefinedWindowsCounterDescriptor W_TCP_SEGMENTS_RETRANSMITTED;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_EXCEPTIONS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_EXCEPTIONS;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_APPDOMAINS;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_ASSEMBLIES;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LOADER_HEAP;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_MEMORY_BYTES;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_G0_COLLECT;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_G1_COLLECT;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_G2_COLLECT;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_GC_TIME;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_CONTENTION_RATE;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_CONTENTION_QUEUE_LENGTH;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_CONTENTIONS;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_LOGICAL_THREADS;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_PHYSICAL_THREADS;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_RECOGNIZED_THREADS;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RESTARTS;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_REJECTS;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_DISCONNECTED;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_CURRENT;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_EXEC_TIME;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_QUEUED;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_WAIT_TIME;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_CACHE_TOTAL;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_CACHE_HITS;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_CACHE_MISSES;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_CACHE_TURNOVER_RATE;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_PIPELINE;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_COMPILATIONS;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_UNHANDLED_EXCEPTIONS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_ERRORS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_EXECUTING;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_IN_QUEUE;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_NOTFOUND;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_NOTAUTH;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_TIMEOUT;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_SUCCEEDED;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_PERSEC;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_SESSIONS_ACTIVE;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_SESSIONS_TIMED_OUT;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_SESSIONS_ABANDONED;
	public final static PredefinedWindowsCounterDescriptor W_WSC_FILE_CACHE_ENTRIES;
	public final static PredefinedWindowsCounterDescriptor W_WSC_FILE_CACHE_HITS;
	public final static PredefinedWindowsCounterDescriptor W_WSC_FILE_CACHE_MISSES;
	public final static PredefinedWindowsCounterDescriptor W_WSC_URI_CACHE_ENTRIES;
	public final static PredefinedWindowsCounterDescriptor W_WSC_URI_CACHE_HITS;
	public final static PredefinedWindowsCounterDescriptor W_WSC_URI_CACHE_MISSES;
	public final static PredefinedWindowsCounterDescriptor W_WSC_KERNEL_URI_CACHE_ENTRIES;
	public final static PredefinedWindowsCounterDescriptor W_WSC_KERNEL_URI_CACHE_HITS;
	public final static PredefinedWindowsCounterDescriptor W_WSC_KERNEL_URI_CACHE_MISSES;
	public final static PredefinedWindowsCounterDescriptor W_WS_CURRENT_CONNECTIONS;
	public final static PredefinedWindowsCounterDescriptor W_WS_ISAPI_EXTENSION_REQUESTS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_WS_METHOD_REQUESTS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_WS_CGI_REQUESTS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_WS_CONNECTION_ATTEMPTS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_WS_PERCENT_PROCESSOR_TIME;
	public final static PredefinedWindowsCounterDescriptor W_WS_HANDLE_COUNT;
	public final static PredefinedWindowsCounterDescriptor W_WS_PRIVATE_BYTES;
	public final static PredefinedWindowsCounterDescriptor W_WS_THREAD_COUNT;
	public final static PredefinedWindowsCounterDescriptor W_WS_VIRTUAL_BYTES;
		
	/**
	 * Typed by the superclass because none of these comes from this class's constructors. Four are
	 * cache-hit percentages built from a hits and a misses descriptor; the last is a
	 * LocalProcessorUtilizationDescriptor.
	 */
	public final static PredefinedCounterDescriptor WADN_APP_CACHE_HIT_RATIO;
	public final static PredefinedCounterDescriptor W_WSC_FILE_CACHE_HITS_PERCENT;
	public final static PredefinedCounterDescriptor W_WSC_URI_CACHE_HITS_PERCENT;
	public final static PredefinedCounterDescriptor W_WSC_KERNEL_URI_CACHE_HITS_PERCENT;
	public final static PredefinedCounterDescriptor W_PROCESSOR_UTILIZATION_LOCAL;
	
	/**
	 * Built last in the static initializer and wrapped with Collections.unmodifiableList, so
	 * attempts to add or remove elements throw UnsupportedOperationException.
	 */
	public final static List<PredefinedCounterDescriptor> ASP_DOTNET_COUNTERS;
	
	
	static {
		// Object names that several descriptors reuse are kept in locals so each spelling appears
		// once; they are visible only inside this initializer.
		final String SYSTEM_OBJECT = "System";
		final String MEMORY_OBJECT = "Memory";
		final String PHYSICAL_DISK_OBJECT = "PhysicalDisk";
		final String NETWORK_INTERFACE_OBJECT = "Network Interface";
		// Shared by the processor and physical-disk descriptors. It and TOTAL_INSTANCE_FIRST
		// further down name the same instance and differ only in the second argument.
		final WindowsCounterPathResolver TOTAL_INSTANCE_LAST = new SelectInstanceResolver("_Total", -1);
		
		// Uses the five-argument constructor, so format flags are zero and no differencing is
		// applied to the collected value.
		W_PROCESSOR_UTILIZATION_PDH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.CPU_PCT, DataSampleType.INT_TYPE,
				"Processor", "% Processor Time", TOTAL_INSTANCE_LAST);
				
		// DEFINED_PATH_RESOLVER is a shared constant, reused here and by the Memory, TCP, ASP.NET
		// and Web Service Cache descriptors.
		W_CONTEXT_SWITCHES_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.CPU_CONTEXT_SWITCHES_PERSEC,
				DataSampleType.INT_TYPE, SYSTEM_OBJECT, "Context Switches/sec", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		W_THREAD_QUEUE_LENGTH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.CPU_PROCESS_QUEUE_LENGTH,
				DataSampleType.INT_TYPE, SYSTEM_OBJECT, "Processor Queue Length", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		W_MEMORY_UTILIZATION = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.MEMORY_PCT,
				DataSampleType.INT_TYPE, MEMORY_OBJECT, "% Committed Bytes In Use", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		// Only the preferred sample type changes from its neighbours; it is handed to the
		// superclass and does not affect the PDH path or format flags.
		W_CACHE_MEMORY_SIZE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.CACHE_MEMORY_ALLOCATION,
				DataSampleType.LONG_TYPE, MEMORY_OBJECT, "Cache Bytes", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
				
		W_PAGE_READS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.MEMORY_PAGE_READS_PERSEC,
				DataSampleType.DOUBLE_TYPE, MEMORY_OBJECT, "Page Reads/sec", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		W_PAGE_WRITES_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.MEMORY_PAGE_WRITES_PERSEC,
				DataSampleType.DOUBLE_TYPE, MEMORY_OBJECT, "Page Writes/sec", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);

		// The int overload fixes the sample type at INT_TYPE and stores Integer 100 as the diff
		// marker, so createPreferredCounterFor wraps the collected idle-time counter in a
		// DifferencedCounter with base 100.
		W_IO_TIME_UTILIZED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_PCT_IOTIME, PHYSICAL_DISK_OBJECT,
				"% Idle Time", TOTAL_INSTANCE_LAST, 100);
		
		// Calls the full constructor directly to set format flags 8192, which createWinCounter
		// applies to every path this descriptor opens. The null diff marker leaves the counter
		// unwrapped.
		W_DSK_SERVICE_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME, DataSampleType.DOUBLE_TYPE,
				PHYSICAL_DISK_OBJECT, "Avg. Disk sec/Transfer", TOTAL_INSTANCE_LAST, 8192, null);
		
		W_DSK_QUEUE_LENGTH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_QUEUE_LENGTH,
				DataSampleType.INT_TYPE, PHYSICAL_DISK_OBJECT, "Current Disk Queue Length", TOTAL_INSTANCE_LAST);
		
		W_DSK_READS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_READS_PERSEC,
				DataSampleType.DOUBLE_TYPE, PHYSICAL_DISK_OBJECT, "Disk Reads/sec", TOTAL_INSTANCE_LAST);
		
		W_DSK_WRITES_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_WRITES_PERSEC,
				DataSampleType.DOUBLE_TYPE, PHYSICAL_DISK_OBJECT, "Disk Writes/sec", TOTAL_INSTANCE_LAST);
				
		// One resolver obtained from OmitInstanceResolver is shared by all six network-interface
		// descriptors.
		final WindowsCounterPathResolver NETWORK_INTERFACE_INSTANCE = OmitInstanceResolver.getNetworkInterfaceResolver();
		W_NET_PACK_RX_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC, DataSampleType.INT_TYPE,
				NETWORK_INTERFACE_OBJECT, "Packets Received/sec", NETWORK_INTERFACE_INSTANCE);
		
		W_NET_PACK_TX_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC, DataSampleType.INT_TYPE,
				NETWORK_INTERFACE_OBJECT, "Packets Sent/sec", NETWORK_INTERFACE_INSTANCE);
		
		W_NET_BYTES_RX_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC, DataSampleType.INT_TYPE,
				NETWORK_INTERFACE_OBJECT, "Bytes Received/sec", NETWORK_INTERFACE_INSTANCE);
		
		W_NET_BYTES_TX_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC, DataSampleType.INT_TYPE,
				NETWORK_INTERFACE_OBJECT, "Bytes Sent/sec", NETWORK_INTERFACE_INSTANCE);

		// The boolean overload stores Boolean.TRUE, so this error total is wrapped in a
		// DeltaDataCounter. Every later descriptor that passes true follows the same pattern.
		W_NET_RX_ERRORS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_RX_ERRORS, DataSampleType.INT_TYPE,
				NETWORK_INTERFACE_OBJECT, "Packets Received Errors", NETWORK_INTERFACE_INSTANCE, true);
		
		W_NET_TX_ERRORS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_TX_ERRORS, DataSampleType.INT_TYPE,
				NETWORK_INTERFACE_OBJECT, "Packets Outbound Errors", NETWORK_INTERFACE_INSTANCE, true);
		
		// An array instead of a single name: getWindowsPaths tries each of the three objects,
		// skips those failing with the tested PDH code, and pools the paths of the rest. It is
		// typed Object to match the constructor parameter.
		final Object TCP_OBJECTS = new String[]{ "TCP", "TCPv4", "TCPv6"};
		W_TCP_CONNECTIONS_ESTAB = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTIONS_ESTABLISHED, DataSampleType.INT_TYPE,
				TCP_OBJECTS, "Connections Established", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		// Same three objects as established connections, but Boolean.TRUE adds a DeltaDataCounter
		// around the result. Differencing comes after the size switch, so it wraps the accumulator
		// when several paths opened.
		W_TCP_CONNECTIONS_FAILED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTION_FAILURES, DataSampleType.INT_TYPE, 
				TCP_OBJECTS, "Connection Failures", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		W_TCP_SEGMENTS_RETRANSMITTED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC, DataSampleType.DOUBLE_TYPE, 		
				TCP_OBJECTS, "Segments Retransmitted/sec", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		// Kept with its concrete type because it is also handed to OmitInstanceResolver on the
		// next line.
		final SelectInstanceResolver GLOBAL_INSTANCE = new SelectInstanceResolver("_Global_", 0);
		// Wraps GLOBAL_INSTANCE. Only the three garbage-collection count descriptors use it; every
		// other CLR descriptor uses GLOBAL_INSTANCE directly.
		final WindowsCounterPathResolver NON_GLOBAL_INSTANCE = new OmitInstanceResolver(GLOBAL_INSTANCE);
		
		WDN_CLR_EXCEPTIONS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_EXCEPTIONS_PERSEC,
				DataSampleType.DOUBLE_TYPE, ".NET CLR Exceptions", "# of Exceps Thrown / sec", GLOBAL_INSTANCE);
		
		WDN_CLR_EXCEPTIONS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_EXCEPTIONS,
				DataSampleType.INT_TYPE, ".NET CLR Exceptions", "# of Exceps Thrown", GLOBAL_INSTANCE, true);
		
		final String DOTNET_CLR_LOADING_OBJECT = ".NET CLR Loading";
		WDN_CLR_APPDOMAINS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_APPDOMAINS, DataSampleType.INT_TYPE,
				DOTNET_CLR_LOADING_OBJECT, "Current appdomains", GLOBAL_INSTANCE);
		
		WDN_CLR_ASSEMBLIES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_ASSEMBLIES, DataSampleType.INT_TYPE,
				DOTNET_CLR_LOADING_OBJECT, "Current Assemblies", GLOBAL_INSTANCE);
		
		WDN_CLR_LOADER_HEAP = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_LOADER_HEAP, DataSampleType.INT_TYPE,
				DOTNET_CLR_LOADING_OBJECT, "Bytes in Loader Heap", GLOBAL_INSTANCE);
		
		final String DOTNET_CLR_MEMORY_OBJECT = ".NET CLR Memory";
		WDN_CLR_MEMORY_BYTES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_BYTES, DataSampleType.LONG_TYPE,
				DOTNET_CLR_MEMORY_OBJECT, "# Bytes in all Heaps", GLOBAL_INSTANCE);
		
		// When several instances resolve, createPreferredCounterFor first gathers the per-instance
		// counters in an AccumulatingDataCounter and only then wraps that in a DeltaDataCounter.
		WDN_CLR_G0_COLLECT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_G0_COLLECTIONS,
				DataSampleType.INT_TYPE, DOTNET_CLR_MEMORY_OBJECT, "# Gen 0 Collections", NON_GLOBAL_INSTANCE, true);

		WDN_CLR_G1_COLLECT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_G1_COLLECTIONS,
				DataSampleType.INT_TYPE, DOTNET_CLR_MEMORY_OBJECT, "# Gen 1 Collections", NON_GLOBAL_INSTANCE, true);
		
		WDN_CLR_G2_COLLECT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_G2_COLLECTIONS,
				DataSampleType.INT_TYPE, DOTNET_CLR_MEMORY_OBJECT, "# Gen 2 Collections", NON_GLOBAL_INSTANCE, true);
		
		WDN_CLR_GC_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME,
				DataSampleType.INT_TYPE, DOTNET_CLR_MEMORY_OBJECT, "% Time in GC", GLOBAL_INSTANCE);
		
		final String DOTNET_CLR_LOCKS_AND_THREADS_OBJECT = ".NET CLR LocksAndThreads";
		WDN_CLR_LT_CONTENTION_RATE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_LOCK_CONTENTION_RATE,
				DataSampleType.DOUBLE_TYPE, DOTNET_CLR_LOCKS_AND_THREADS_OBJECT, "Contention Rate / sec", GLOBAL_INSTANCE);

		WDN_CLR_LT_CONTENTION_QUEUE_LENGTH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH,
				DataSampleType.INT_TYPE, DOTNET_CLR_LOCKS_AND_THREADS_OBJECT, "Current Queue Length", GLOBAL_INSTANCE);
		
		WDN_CLR_LT_CONTENTIONS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_LOCK_CONTENTIONS,
				DataSampleType.LONG_TYPE, DOTNET_CLR_LOCKS_AND_THREADS_OBJECT, "Total # of Contentions", GLOBAL_INSTANCE, true);

		WDN_CLR_LT_LOGICAL_THREADS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_THREAD_LOGICAL_COUNT,
				DataSampleType.LONG_TYPE, DOTNET_CLR_LOCKS_AND_THREADS_OBJECT, "# of current logical Threads", GLOBAL_INSTANCE);
		
		WDN_CLR_LT_PHYSICAL_THREADS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_THREAD_PHYSICAL_COUNT,
				DataSampleType.LONG_TYPE, DOTNET_CLR_LOCKS_AND_THREADS_OBJECT, "# of current physical Threads", GLOBAL_INSTANCE);
		
		WDN_CLR_LT_RECOGNIZED_THREADS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_THREAD_RECOGNIZED_COUNT,
				DataSampleType.LONG_TYPE, DOTNET_CLR_LOCKS_AND_THREADS_OBJECT, "# of current recognized threads", GLOBAL_INSTANCE);
		
		final String ASP_DOT_NET_OBJECT = "ASP.NET";
		// The ASP.NET object's descriptors all use DEFINED_PATH_RESOLVER rather than an instance
		// selector, and Application Restarts is the only one among them marked for delta wrapping.
		WADN_APP_RESTARTS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_RESTARTS,
				DataSampleType.INT_TYPE, ASP_DOT_NET_OBJECT, "Application Restarts", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);

		WADN_RQ_REJECTS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_REJECTED,
				DataSampleType.INT_TYPE, ASP_DOT_NET_OBJECT, "Requests Rejected", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		WADN_RQ_DISCONNECTED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_DISCONNECTED,
				DataSampleType.INT_TYPE, ASP_DOT_NET_OBJECT, "Requests Disconnected", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		WADN_RQ_CURRENT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_CURRENT,
				DataSampleType.INT_TYPE, ASP_DOT_NET_OBJECT, "Requests Current", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		WADN_RQ_EXEC_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUEST_EXECUTION_TIME,
				DataSampleType.INT_TYPE, ASP_DOT_NET_OBJECT, "Request Execution Time", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		WADN_RQ_QUEUED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_QUEUED,
				DataSampleType.INT_TYPE, ASP_DOT_NET_OBJECT, "Requests Queued", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		WADN_RQ_WAIT_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUEST_WAIT_TIME,
				DataSampleType.INT_TYPE, ASP_DOT_NET_OBJECT, "Request Wait Time", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		final String ASP_DOT_NET_APP_OBJECT = "ASP.NET Applications";
		// Double-underscore instance name, distinct from the single-underscore _Total used
		// elsewhere; every ASP.NET Applications descriptor shares this resolver.
		final WindowsCounterPathResolver ASP_TOTAL_INSTANCE = new SelectInstanceResolver("__Total__", 0);
		WADN_APP_CACHE_TOTAL = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_ENTRIES,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Cache Total Entries", ASP_TOTAL_INSTANCE);
		
		WADN_APP_CACHE_HITS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_HITS,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Cache Total Hits", ASP_TOTAL_INSTANCE, true);
		
		WADN_APP_CACHE_MISSES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_MISSES,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Cache Total Misses", ASP_TOTAL_INSTANCE, true);
		
		WADN_APP_CACHE_TURNOVER_RATE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE,
				DataSampleType.DOUBLE_TYPE, ASP_DOT_NET_APP_OBJECT, "Cache Total Turnover Rate", ASP_TOTAL_INSTANCE);
		
		WADN_APP_PIPELINE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Pipeline Instance Count", ASP_TOTAL_INSTANCE);
		
		WADN_APP_COMPILATIONS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_COMPILATIONS_TOTAL,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Compilations Total", ASP_TOTAL_INSTANCE);
		
		WADN_APP_UNHANDLED_EXCEPTIONS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC,
				DataSampleType.DOUBLE_TYPE, ASP_DOT_NET_APP_OBJECT, "Errors Unhandled During Execution/Sec", ASP_TOTAL_INSTANCE);
		
		WADN_APP_ERRORS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_TOTAL_ERROR_RATE,
				DataSampleType.DOUBLE_TYPE, ASP_DOT_NET_APP_OBJECT, "Errors Total/Sec", ASP_TOTAL_INSTANCE);
		
		WADN_APP_RQ_EXECUTING = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_EXECUTING,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Requests Executing", ASP_TOTAL_INSTANCE);
		
		WADN_APP_RQ_IN_QUEUE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Requests In Application Queue", ASP_TOTAL_INSTANCE);
		
		WADN_APP_RQ_NOTFOUND = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_FOUND,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Requests Not Found", ASP_TOTAL_INSTANCE, true);
		
		WADN_APP_RQ_NOTAUTH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Requests Not Authorized", ASP_TOTAL_INSTANCE, true);
		
		WADN_APP_RQ_TIMEOUT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_TIMED_OUT,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Requests Timed Out", ASP_TOTAL_INSTANCE, true);
		
		WADN_APP_RQ_SUCCEEDED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_SUCCEEDED,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Requests Succeeded", ASP_TOTAL_INSTANCE, true);

		WADN_APP_RQ_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_PERSEC,
				DataSampleType.DOUBLE_TYPE, ASP_DOT_NET_APP_OBJECT, "Requests/Sec", ASP_TOTAL_INSTANCE);
		
		WADN_APP_SESSIONS_ACTIVE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_SESSIONS_ACTIVE,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Sessions Active", ASP_TOTAL_INSTANCE);
		
		WADN_APP_SESSIONS_TIMED_OUT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_SESSIONS_TIMED_OUT,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Sessions Timed Out", ASP_TOTAL_INSTANCE, true);

		WADN_APP_SESSIONS_ABANDONED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_SESSIONS_ABANDONED,
				DataSampleType.INT_TYPE, ASP_DOT_NET_APP_OBJECT, "Sessions Abandoned", ASP_TOTAL_INSTANCE, true);
		
		final String WEB_SERVICE_CACHE_OBJECT = "Web Service Cache";
		W_WSC_FILE_CACHE_ENTRIES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_ENTRIES,
				DataSampleType.INT_TYPE, WEB_SERVICE_CACHE_OBJECT, "Current Files Cached", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		// These hits and misses descriptors are marked for delta wrapping and are also the
		// dependencies of the file cache hit percentage built near the end of the initializer.
		W_WSC_FILE_CACHE_HITS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS,
				DataSampleType.INT_TYPE, WEB_SERVICE_CACHE_OBJECT, "File Cache Hits", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		
		W_WSC_FILE_CACHE_MISSES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_MISSES,
				DataSampleType.INT_TYPE, WEB_SERVICE_CACHE_OBJECT, "File Cache Misses", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		
		W_WSC_URI_CACHE_ENTRIES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_URI_CACHE_ENTRIES,
				DataSampleType.INT_TYPE, WEB_SERVICE_CACHE_OBJECT, "Current URIs Cached", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		W_WSC_URI_CACHE_HITS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS,
				DataSampleType.INT_TYPE, WEB_SERVICE_CACHE_OBJECT, "URI Cache Hits", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		
		W_WSC_URI_CACHE_MISSES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_URI_CACHE_MISSES,
				DataSampleType.INT_TYPE, WEB_SERVICE_CACHE_OBJECT, "URI Cache Misses", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		
		W_WSC_KERNEL_URI_CACHE_ENTRIES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_ENTRIES,
				DataSampleType.INT_TYPE, WEB_SERVICE_CACHE_OBJECT, "Kernel: Current URIs Cached", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		
		W_WSC_KERNEL_URI_CACHE_HITS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS,
				DataSampleType.INT_TYPE, WEB_SERVICE_CACHE_OBJECT, "Kernel: URI Cache Hits", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		
		W_WSC_KERNEL_URI_CACHE_MISSES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_MISSES,
				DataSampleType.INT_TYPE, WEB_SERVICE_CACHE_OBJECT, "Kernel: URI Cache Misses", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		
		final String WEB_SERVICE_OBJECT = "Web Service";
		// Same instance name as TOTAL_INSTANCE_LAST but second argument 0; only the five Web
		// Service descriptors use it.
		final WindowsCounterPathResolver TOTAL_INSTANCE_FIRST =  new SelectInstanceResolver("_Total", 0);
		W_WS_CURRENT_CONNECTIONS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_CONNECTIONS_ESTABLISHED,
				DataSampleType.INT_TYPE, WEB_SERVICE_OBJECT, "Current Connections", TOTAL_INSTANCE_FIRST);
		
		W_WS_METHOD_REQUESTS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_METHOD_REQUESTS_PERSEC,
				DataSampleType.DOUBLE_TYPE, WEB_SERVICE_OBJECT, "Total Method Requests/sec", TOTAL_INSTANCE_FIRST);
		
		W_WS_CGI_REQUESTS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_CGI_REQUESTS_PERSEC,
				DataSampleType.DOUBLE_TYPE, WEB_SERVICE_OBJECT, "CGI Requests/sec", TOTAL_INSTANCE_FIRST);
		
		W_WS_CONNECTION_ATTEMPTS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_CONNECTION_ATTEMPTS_PERSEC,
				DataSampleType.DOUBLE_TYPE, WEB_SERVICE_OBJECT, "Connection Attempts/sec", TOTAL_INSTANCE_FIRST);
		
		W_WS_ISAPI_EXTENSION_REQUESTS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_EXTENSION_REQUESTS_PERSEC,
				DataSampleType.DOUBLE_TYPE, WEB_SERVICE_OBJECT, "ISAPI Extension Requests/sec", TOTAL_INSTANCE_FIRST);
		
		// Built from three process names and shared by the five Process-object descriptors below.
		// When it yields more than one path, createPreferredCounterFor hands the opened counters
		// to an AccumulatingDataCounter.
		final WindowsCounterPathResolver WEB_SERVER_PROCESSES = new InstanceSubsetResolver("inetinfo", "aspnet_wp", "w3wp");
		final String PROCESS_OBJECT = "Process";
		W_WS_PERCENT_PROCESSOR_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_PERCENT_PROCESSOR_TIME,
				DataSampleType.INT_TYPE, PROCESS_OBJECT, "% Processor Time", WEB_SERVER_PROCESSES);
		
		W_WS_HANDLE_COUNT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WINSERVER_HANDLE_COUNT,
				DataSampleType.INT_TYPE, PROCESS_OBJECT, "Handle Count", WEB_SERVER_PROCESSES);
		
		W_WS_THREAD_COUNT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_THREAD_COUNT,
				DataSampleType.INT_TYPE, PROCESS_OBJECT, "Thread Count", WEB_SERVER_PROCESSES);
		
		W_WS_PRIVATE_BYTES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_PRIVATE_BYTES,
				DataSampleType.LONG_TYPE, PROCESS_OBJECT, "Private Bytes", WEB_SERVER_PROCESSES);
		
		W_WS_VIRTUAL_BYTES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_VIRTUAL_BYTES,
				DataSampleType.LONG_TYPE, PROCESS_OBJECT, "Virtual Bytes", WEB_SERVER_PROCESSES);
						
		// Reads the hit and miss constants by simple name, so it must stay after their
		// assignments; Java's definite-assignment rule rejects such a read earlier in the
		// initializer. predefine receives the dependent descriptor built by
		// createCacheHitPercentageCounter.
		WADN_APP_CACHE_HIT_RATIO = predefine(createCacheHitPercentageCounter(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO,
				WADN_APP_CACHE_HITS, WADN_APP_CACHE_MISSES));
		
		W_WSC_FILE_CACHE_HITS_PERCENT = predefine(createCacheHitPercentageCounter(PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS_PERCENT, 
				W_WSC_FILE_CACHE_HITS, W_WSC_FILE_CACHE_MISSES));
				
		W_WSC_URI_CACHE_HITS_PERCENT = predefine(createCacheHitPercentageCounter(PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS_PERCENT,  
				W_WSC_URI_CACHE_HITS, W_WSC_URI_CACHE_MISSES));
				
		W_WSC_KERNEL_URI_CACHE_HITS_PERCENT = predefine(createCacheHitPercentageCounter(PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT,
				W_WSC_KERNEL_URI_CACHE_HITS, W_WSC_KERNEL_URI_CACHE_MISSES));
		
		// Not built through this class's constructors, so it has no PDH object, resolver, format
		// flags or diff marker of its own.
		W_PROCESSOR_UTILIZATION_LOCAL = new LocalProcessorUtilizationDescriptor();
		
		// Must come last because it references the CLR, ASP.NET and web-server constants,
		// including the derived hit-ratio descriptors. Element order follows this array literal.
		ASP_DOTNET_COUNTERS = Collections.unmodifiableList(Arrays.asList(new PredefinedCounterDescriptor[]{
			WDN_CLR_EXCEPTIONS_PERSEC,  WDN_CLR_APPDOMAINS,
			WDN_CLR_ASSEMBLIES, WDN_CLR_LOADER_HEAP, WDN_CLR_MEMORY_BYTES, 
			WDN_CLR_G0_COLLECT, WDN_CLR_G1_COLLECT, WDN_CLR_G2_COLLECT, 
			WDN_CLR_GC_TIME, 
			WDN_CLR_LT_CONTENTION_RATE, WDN_CLR_LT_CONTENTION_QUEUE_LENGTH,
			WDN_CLR_LT_CONTENTIONS, WDN_CLR_LT_LOGICAL_THREADS, WDN_CLR_LT_PHYSICAL_THREADS,
			WDN_CLR_LT_RECOGNIZED_THREADS, 
			WADN_APP_RESTARTS, 
			WADN_RQ_QUEUED, WADN_RQ_WAIT_TIME, 
			WADN_RQ_CURRENT,
			WADN_RQ_EXEC_TIME, WADN_RQ_REJECTS, WADN_RQ_DISCONNECTED,
			WADN_APP_CACHE_TOTAL, WADN_APP_CACHE_HITS,
			WADN_APP_CACHE_MISSES, WADN_APP_CACHE_HIT_RATIO, WADN_APP_CACHE_TURNOVER_RATE, 
			WADN_APP_PIPELINE, 
			WADN_APP_COMPILATIONS, WADN_APP_UNHANDLED_EXCEPTIONS_PERSEC, WADN_APP_ERRORS_PERSEC,
			WADN_APP_RQ_EXECUTING, WADN_APP_RQ_IN_QUEUE, WADN_APP_RQ_NOTFOUND, 
			WADN_APP_RQ_NOTAUTH, WADN_APP_RQ_TIMEOUT,
			WADN_APP_RQ_SUCCEEDED,
			WADN_APP_RQ_PERSEC,
			WADN_APP_SESSIONS_ACTIVE, WADN_APP_SESSIONS_TIMED_OUT,
			WADN_APP_SESSIONS_ABANDONED,
			W_WS_CURRENT_CONNECTIONS, W_WS_ISAPI_EXTENSION_REQUESTS_PERSEC,
			W_WS_METHOD_REQUESTS_PERSEC, W_WS_CGI_REQUESTS_PERSEC,
			W_WS_CONNECTION_ATTEMPTS_PERSEC, W_WS_PERCENT_PROCESSOR_TIME,
			W_WS_HANDLE_COUNT, W_WS_PRIVATE_BYTES, W_WS_THREAD_COUNT,
			W_WS_VIRTUAL_BYTES,
			W_WSC_FILE_CACHE_HITS, W_WSC_FILE_CACHE_MISSES,
			W_WSC_FILE_CACHE_ENTRIES, W_WSC_FILE_CACHE_HITS_PERCENT,
			W_WSC_URI_CACHE_HITS, W_WSC_URI_CACHE_MISSES,
			W_WSC_URI_CACHE_ENTRIES, W_WSC_URI_CACHE_HITS_PERCENT,
			W_WSC_KERNEL_URI_CACHE_HITS, W_WSC_KERNEL_URI_CACHE_MISSES,
			W_WSC_KERNEL_URI_CACHE_ENTRIES, W_WSC_KERNEL_URI_CACHE_HITS_PERCENT
		}));
	}
	
	/**
	 * Plain descriptor with format flags 0 and no diff marker, so collected values reach the
	 * caller unwrapped.
	 */
	private PredefinedWindowsCounterDescriptor(final MetricDefinition metric_def, final DataSampleType pref_sampletype,
			final Object object, final String counter, final WindowsCounterPathResolver resolver) {
		this(metric_def, pref_sampletype, object, counter, resolver, 0, null);
	}
	
	/**
	 * Every other constructor delegates here. The settings are stored as given, without
	 * validation.
	 */
	private PredefinedWindowsCounterDescriptor(final MetricDefinition metric_def, final DataSampleType pref_sampletype,
		final Object object, final String counter, final WindowsCounterPathResolver win_resolver, 
		final int win_fmt_flags, final Object win_diff_after_collect) {
		
		// The superclass receives only the metric and preferred sample type; all PDH specifics
		// stay in this class.
		super(metric_def, pref_sampletype);
		
		_object_name = object;
		_counter_name = counter;
		_wildcard_resolver = win_resolver;
		_format_flags = win_fmt_flags;
		_diff_after_collect = win_diff_after_collect;
	}
	
	/**
	 * Boxes the flag so createPreferredCounterFor can tell it apart from a numeric base. A false
	 * value is stored as Boolean.FALSE and behaves like no differencing.
	 */
	private PredefinedWindowsCounterDescriptor(final MetricDefinition metric_def, final DataSampleType pref_sampletype,
			final Object object, final String counter, final WindowsCounterPathResolver win_resolver, final boolean diff_successive_samples) {
		this(metric_def, pref_sampletype, object, counter, win_resolver, 0, Boolean.valueOf(diff_successive_samples));				
	}
	
	/**
	 * The sample type is always INT_TYPE and the format flags 0. The base is boxed as an Integer
	 * so the instanceof Number test later selects DifferencedCounter; for example diff_base 100 is
	 * stored as Integer 100.
	 */
	private PredefinedWindowsCounterDescriptor(final MetricDefinition metric_def, final Object object, final String counter,
		final WindowsCounterPathResolver win_resolver, final int diff_base) {
		this(metric_def, DataSampleType.INT_TYPE, object, counter, win_resolver, 0, Integer.valueOf(diff_base));
	}
	

	
	/**
	 * Returns null when the monitor is not a WindowsMonitorImp or when no path opens, so callers
	 * must handle a missing counter. The resolved path count decides the shape: none gives null,
	 * one gives a bare WindowsPerformanceCounter, and several are opened one by one. Example:
	 * three paths where one fails with the skipped code give two subcounters and so an
	 * AccumulatingDataCounter.
	 */
	@Override
	public DataCounter createPreferredCounterFor(final SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
		
		// Checked first so the cast below cannot fail; other monitor types get no counter from
		// this descriptor.
		if(!(monitor instanceof WindowsMonitorImp))
			return null;
		
		DataCounter counter = null;
		// The WindowsMonitorImp form is what createWinCounter requires.
		final WindowsMonitorImp wm = ((WindowsMonitorImp)monitor);
		// Passes the original monitor; getWindowsPaths repeats the type check itself.
		final List<String> counters = getWindowsPaths(monitor);
		final int size = counters.size();
		switch(size) {
		// No path: counter stays null and the differencing step below is skipped.
		case 0:
			break;
		// A single path is opened without the skip-on-error handling, so any PdhException from it
		// propagates to the caller.
		case 1:
			counter = createWinCounter(wm, counters.get(0));
			break;
		// The braces scope this branch's locals so they do not leak into the rest of the switch.
		default:{
			// Sized to the path count; it holds only counters that opened successfully.
			final List<WindowsPerformanceCounter> subcounters = new ArrayList<WindowsPerformanceCounter>(size);
			try {
				// Remembers the most recent skipped failure so it can be reported if no path
				// opens.
				PdhException last_error = null;
				for(final String ctrpath : counters) {
					// One failing path does not abort the rest when its error code matches the one
					// tested below; any other code is rethrown at once.
					try {
						subcounters.add(createWinCounter(wm, ctrpath));
					} catch(PdhException pe) {
						// PDH status 0xC0000BB8: skip paths that no longer resolve
						if(pe.ERROR_CODE == -1073738824)
							last_error = pe;
						else
							throw pe;
					}
				}
				
				// The shape depends on how many paths actually opened, not on how many were
				// resolved.
				switch(subcounters.size()) {
				case 0:
					// Reached only after every path failed with the skipped code, so the last such
					// error is thrown instead of silently returning null.
					if(last_error != null)
						throw last_error;
					break;
				case 1:
					// A single survivor is used directly, without an accumulator around it.
					counter = subcounters.get(0);
					break;
				default:
					// The accumulator is given the monitor, this descriptor and the list of opened
					// subcounters.
					counter = new AccumulatingDataCounter(monitor, this, subcounters);
					break;
				}
			} catch(PerformanceMonitorException pme) {
				// Closes every subcounter opened so far before rethrowing, so a failure partway
				// through the loop or the size switch does not leave PDH counters open.
				for(final WindowsPerformanceCounter dc : subcounters)
					dc.close();
				
				throw pme;
			}
			break;
		}
		}
		
		// Differencing wraps whatever shape was built, single counter or accumulator, and is
		// skipped when nothing was created.
		if(counter != null) {
			// Example: W_IO_TIME_UTILIZED stores Integer 100 and gets a DifferencedCounter with
			// base 100, while W_NET_RX_ERRORS stores Boolean.TRUE and gets a DeltaDataCounter.
			if(_diff_after_collect instanceof Number)
				counter = new DifferencedCounter(monitor, counter, (Number)_diff_after_collect);
			else if(Boolean.TRUE.equals(_diff_after_collect))
				counter = new DeltaDataCounter(monitor, counter);
		}
		
		return counter;
	}
	
	/**
	 * Every WindowsPerformanceCounter this descriptor opens is created here, so the format flags
	 * are applied to each one; the counter is given this descriptor and the concrete path.
	 */
	private WindowsPerformanceCounter createWinCounter(final WindowsMonitorImp monitor, final String counter) throws PdhException {
		
		// If creation throws PdhException, no counter object exists to close and the exception
		// reaches the caller.
		final WindowsPerformanceCounter wpc = new WindowsPerformanceCounter(monitor, this, counter);
		wpc.setPdhFormatFlags(_format_flags);
		return wpc;
	}
	
	/**
	 * For a WindowsMonitorImp, builds one base path per object name and lets the resolver expand
	 * it; any other monitor gets the superclass result. An IOException from path building or
	 * resolution is wrapped in a PerformanceMonitorException.
	 */
	@Override
	public List<String> getWindowsPaths(final SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
		if(!(monitor instanceof WindowsMonitorImp))
			return super.getWindowsPaths(monitor);
		
		final WindowsMonitorImp imp = (WindowsMonitorImp) monitor;
		try {
			// Single-object case: resolver errors propagate unchanged, unlike the array case below
			// where one error code is skipped.
			if(_object_name instanceof String)
				return _wildcard_resolver.resolvePaths(createPath((String)_object_name, imp));
			else {
				// The initial capacity is only a sizing hint; the list grows as each object's
				// paths are appended.
				final List<String> paths = new ArrayList<String>(5);
				// Any value that is not a String is cast to String[]; the static initializer only
				// ever stores these two types.
				for(final String obj : (String[]) _object_name) {
					try {
						paths.addAll(_wildcard_resolver.resolvePaths(createPath(obj, imp)));
					} catch(PdhException pe) {
						// PDH status 0xC0000BB8: the object is not present on this host
						if(pe.ERROR_CODE != -1073738824)
							throw pe;
					}
				}
			
				// May be empty when every object fails with the skipped code;
				// createPreferredCounterFor then returns null.
				return paths;
			}
		} catch(IOException ie) {
			// Wraps I/O failures so callers only handle PerformanceMonitorException.
			throw new PerformanceMonitorException(ie);
		}
	}
	
	/**
	 * Builds the unexpanded path for one object, with the host taken from the monitor's PDH host
	 * name and the object and counter names passed through its NLS naming rule. The resolver later
	 * turns this into concrete paths.
	 */
	private WindowsCounterPath createPath(final String object_name, final WindowsMonitorImp imp) throws PerformanceMonitorException {
		// Fetched once and used for both names, so the object and the counter are localized by the
		// same rule.
		final NlsLookupRule nls_namer = imp.getNlsNamingRule();
		final WindowsCounterPath path = new WindowsCounterPath();
		// The host comes from the monitor, so the same descriptor yields paths for whichever host
		// that monitor targets.
		path.setHostName(imp.getPdhHostName());
		path.setObjectName(nls_namer, object_name);
		path.setCounterName(nls_namer, _counter_name);
		
		return path;
	}
	
	/**
	 * Creates an INT_TYPE dependent descriptor with bounds 0.0 and 100.0, argument 1, and the
	 * dependency array {hits, hits, misses}. The array is positional, with hits in the first two
	 * slots and misses in the third, so reordering it changes which descriptor fills each slot.
	 */
	private static CounterDescriptor createCacheHitPercentageCounter(final MetricDefinition def, final CounterDescriptor hits, final CounterDescriptor misses) {
		return new DependantCounterDescriptor(def, DataSampleType.INT_TYPE, 0.0d, 100.0d, 1, new CounterDescriptor[]{hits, hits, misses});
	}
}
