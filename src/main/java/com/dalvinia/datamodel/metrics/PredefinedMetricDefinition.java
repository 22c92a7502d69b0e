package com.dalvinia.datamodel.metrics;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelRenderer;
import com.dalvinia.datamodel.metrics.merging.AveragingMerger;
import com.dalvinia.datamodel.metrics.merging.ComparisonMerger;
import com.dalvinia.datamodel.metrics.merging.DurationDetailMerger;
import com.dalvinia.datamodel.metrics.merging.ErrorListMerger;
import com.dalvinia.datamodel.metrics.merging.ErrorRateMerger;
import com.dalvinia.datamodel.metrics.merging.FailureRateMerger;
import com.dalvinia.datamodel.metrics.merging.FirstValueMerger;
import com.dalvinia.datamodel.metrics.merging.LastValueMerger;
import com.dalvinia.datamodel.metrics.merging.LongAverageMerger;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;
import com.dalvinia.datamodel.metrics.merging.StandardDeviationMerger;
import com.dalvinia.datamodel.metrics.merging.SummationMerger;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DecimalRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationDetailRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.ElapsedTimeRenderer;
import com.dalvinia.datamodel.metrics.renderers.PercentRenderer;
import com.dalvinia.datamodel.metrics.storage.DoubleMetricStorage;
import com.dalvinia.datamodel.metrics.storage.FloatMetricStorage;
import com.dalvinia.datamodel.metrics.storage.IntegerMetricStorage;
import com.dalvinia.datamodel.metrics.storage.LongMetricStorage;
import com.dalvinia.datamodel.metrics.storage.ObjectMetricStorage;
import com.dalvinia.util.Duration;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * The definitions of common metrics.
 */
public class PredefinedMetricDefinition extends MetricDefinition
{
	/**
	 * The type id is the only instance state, and every getter reads the shared static tables at
	 * this index. A serialized instance therefore carries just this number, so renumbering an
	 * existing TYPE_ constant changes what stored data refers to.
	 */
	protected final int _type_id;

	/**
	 * Starting index of pre-defined metrics.
	 */
	private static final int METRIC_TYPE_MIN = 0;

	/**
	 * Type ids double as table indexes, so each must lie between METRIC_TYPE_MIN and
	 * METRIC_TYPE_MAX and be unique. Registering two definitions under one id makes the later
	 * registration overwrite every table slot of the earlier one.
	 */
	public static final int TYPE_ELAPSED_TIME = 0;

	/**
	 * TYPE_REPEATS is deprecated, but its definition REPEATS is still passed as a count to the
	 * mergers of SIZE_AVG, AVG_SPEED, AVG_DUR, AVG_TTFB, AVG_CAN_DUR and the duration and TTFB
	 * deviations. It also appears in the page and transaction lists, so it has to stay registered.
	 */
	@Deprecated
	public static final int TYPE_REPEATS = 1;

	/**
	 * Any kind of request, corresponding to web request event
	 */
	public static final int TYPE_HITS = 2;

	public static final int TYPE_TOTAL_USERS = 3;

	public static final int TYPE_USERS = 4;

	public static final int TYPE_TOTAL_ERRORS = 5;

	/**
	 * This is always web request with non-success response status and the underlying errors, if exist.
	 */
	public static final int TYPE_ERRORS = 6;

	public static final int TYPE_HITS_SEC = 7;

	public static final int TYPE_INCOMING_BANDWIDTH = 8;

	public static final int TYPE_CASES_PER_MIN = 9;

	/**
	 * TOTAL_REPEATS is still registered, with no storage argument, so it uses object storage.
	 */
	@Deprecated
	public static final int TYPE_TOTAL_REPEATS = 10;

	public static final int TYPE_SIZE_TOTAL = 11;

	public static final int TYPE_SIZE_AVG = 12;

	public static final int TYPE_AVG_SPEED = 13;

	public static final int TYPE_MIN_DUR = 14;

	public static final int TYPE_AVG_DUR = 15;

	public static final int TYPE_MAX_DUR = 16;

	public static final int TYPE_MIN_TTFB = 17;

	public static final int TYPE_AVG_TTFB = 18;

	public static final int TYPE_MAX_TTFB = 19;

	public static final int TYPE_CPU_PCT = 20;

	public static final int TYPE_MEMORY_PCT = 21;

	public static final int TYPE_ENGINE_USERS = 22;

	public static final int TYPE_ENGINE_TOTAL_CAP = 23;

	public static final int TYPE_PAGES_PER_SEC = 24;

	public static final int TYPE_MIN_PAGE_DUR = 25;

	public static final int TYPE_AVG_PAGE_DUR = 26;

	public static final int TYPE_MAX_PAGE_DUR = 27;

	public static final int TYPE_ERROR_LIST = 28;

	public static final int TYPE_CPU_CONTEXT_SWITCHES_PERSEC = 29;

	public static final int TYPE_CPU_PROCESS_QUEUE_LENGTH = 30;

	/**
	 * The Memory Page Reads/sec value indicates the rate of pages read from disk to resolve hard page faults.
	 */
	public static final int TYPE_MEMORY_PAGE_READS_PERSEC = 31;

	/**
	 * The Memory Page Writes/sec value indicates the number of pages written to disk.
	 */
	public static final int TYPE_MEMORY_PAGE_WRITES_PERSEC = 32;

	/**
	 * The % Disk Time value indicates the percentage of elapsed time that the selected disk drive is busy servicing read or write requests.
	 */
	public static final int TYPE_DISK_PCT_IOTIME = 33;

	/**
	 * The Avg. Disk sec/Transfer value indicates the average time for both read and write disk accesses.
	 */
	public static final int TYPE_DISK_AVG_SERVICE_TIME = 34;

	/**
	 * The Disk Reads/sec value indicates the rate of read operations on the disk.
	 */
	public static final int TYPE_DISK_READS_PERSEC = 35;

	/**
	 * The Disk Writes/sec value indicates the rate of write operations on the disk.
	 */
	public static final int TYPE_DISK_WRITES_PERSEC = 36;

	/**
	 * PAGE_USERS is still registered; it sums simultaneous values and has no serial merger.
	 */
	@Deprecated
	public static final int TYPE_PAGE_USERS = 37;

	/**
	 * TXN_USERS is registered like PAGE_USERS: summation in parallel and no serial merger.
	 */
	@Deprecated
	public static final int TYPE_TXN_USERS = 38;

	public static final int TYPE_DISK_QUEUE_LENGTH = 39;

	public static final int TYPE_NETWORK_PACKETS_RX_PERSEC = 40;

	public static final int TYPE_NETWORK_PACKETS_TX_PERSEC = 41;

	public static final int TYPE_NETWORK_BYTES_RX_PERSEC = 42;

	public static final int TYPE_NETWORK_BYTES_TX_PERSEC = 43;

	public static final int TYPE_NETWORK_RX_ERRORS = 44;

	public static final int TYPE_NETWORK_TX_ERRORS = 45;

	public static final int TYPE_NETWORK_OUTGOING_COLLISIONS = 46;

	public static final int TYPE_TCP_CONNECTIONS_ESTABLISHED = 47;

	public static final int TYPE_TCP_CONNECTION_FAILURES = 48;

	public static final int TYPE_TCP_SEGMENTS_RETRANSMITTED_PERSEC = 49;

	public static final int TYPE_ENGINE_STATUS = 50;

	public static final int TYPE_PAGES_COMPLETED = 51;

	public static final int TYPE_MEMORY_MAJOR_PAGE_FAULTS_PERSEC = 52;

	public static final int TYPE_MEMORY_PAGEINS_PERSEC = 53;

	public static final int TYPE_MEMORY_PAGEOUTS_PERSEC = 54;

	public static final int TYPE_DOTNET_CLR_EXCEPTIONS_PERSEC = 55;

	public static final int TYPE_DOTNET_CLR_APPDOMAINS = 56;

	public static final int TYPE_DOTNET_CLR_ASSEMBLIES = 57;

	public static final int TYPE_DOTNET_CLR_LOADER_HEAP = 58;

	public static final int TYPE_DOTNET_CLR_MEM_BYTES = 59;

	public static final int TYPE_DOTNET_CLR_MEM_G0_COLLECTIONS = 60;

	public static final int TYPE_DOTNET_CLR_MEM_G1_COLLECTIONS = 61;

	public static final int TYPE_DOTNET_CLR_MEM_G2_COLLECTIONS = 62;

	public static final int TYPE_DOTNET_CLR_MEM_PCT_GCTIME = 63;

	public static final int TYPE_ASPDOTNET_APP_RESTARTS = 64;

	public static final int TYPE_ASPDOTNET_REQUESTS_REJECTED = 65;

	public static final int TYPE_ASPDOTNET_REQUESTS_CURRENT = 66;

	public static final int TYPE_ASPDOTNET_REQUEST_EXECUTION_TIME = 67;

	public static final int TYPE_ASPDOTNET_REQUESTS_QUEUED = 68;

	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_ENTRIES = 69;

	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO = 70;

	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE = 71;

	public static final int TYPE_ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT = 72;

	public static final int TYPE_ASPDOTNET_APP_COMPILATIONS_TOTAL = 73;

	public static final int TYPE_ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC = 74;

	public static final int TYPE_ASPDOTNET_APP_TOTAL_ERRORS_PERSEC = 75;

	public static final int TYPE_ASPDOTNET_APP_REQUESTS_EXECUTING = 76;

	public static final int TYPE_ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE = 77;

	public static final int TYPE_ASPDOTNET_APP_REQUESTS_NOT_FOUND = 78;

	public static final int TYPE_ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED = 79;

	public static final int TYPE_ASPDOTNET_APP_REQUESTS_TIMED_OUT = 80;

	public static final int TYPE_ASPDOTNET_APP_REQUESTS_SUCCEEDED = 81;

	public static final int TYPE_ASPDOTNET_APP_REQUESTS_PERSEC = 82;

	public static final int TYPE_WEBSERVER_FILE_CACHE_HITS_PERCENT = 83;

	public static final int TYPE_WEBSERVER_CONNECTIONS_ESTABLISHED = 84;

	public static final int TYPE_WEBSERVER_EXTENSION_REQUESTS_PERSEC = 85;

	public static final int TYPE_WEBSERVER_PERCENT_PROCESSOR_TIME = 86;

	public static final int TYPE_WINSERVER_HANDLE_COUNT = 87;

	public static final int TYPE_WEBSERVER_PRIVATE_BYTES = 88;

	public static final int TYPE_WEBSERVER_THREAD_COUNT = 89;

	public static final int TYPE_WEBSERVER_VIRTUAL_BYTES = 90;

	public static final int TYPE_WEBSERVER_METHOD_REQUESTS_PERSEC = 91;

	public static final int TYPE_WEBSERVER_CGI_REQUESTS_PERSEC = 92;

	public static final int TYPE_WEBSERVER_CONNECTION_ATTEMPTS_PERSEC = 93;

	public static final int TYPE_ASPDOTNET_REQUEST_WAIT_TIME = 94;

	public static final int TYPE_DOTNET_CLR_LOCK_CONTENTION_RATE = 95;

	public static final int TYPE_DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH = 96;

	public static final int TYPE_DOTNET_CLR_LOCK_CONTENTIONS = 97;

	public static final int TYPE_DOTNET_CLR_THREAD_LOGICAL_COUNT = 98;

	public static final int TYPE_DOTNET_CLR_THREAD_PHYSICAL_COUNT = 99;

	public static final int TYPE_DOTNET_CLR_THREAD_RECOGNIZED_COUNT = 100;

	public static final int TYPE_ASPDOTNET_REQUESTS_DISCONNECTED = 101;

	public static final int TYPE_ASPDOTNET_SESSIONS_ACTIVE = 102;

	public static final int TYPE_ASPDOTNET_SESSIONS_TIMED_OUT = 103;

	public static final int TYPE_ASPDOTNET_SESSIONS_ABANDONED = 104;

	public static final int TYPE_DOTNET_CLR_EXCEPTIONS = 105;

	public static final int TYPE_WEBSERVER_FILE_CACHE_ENTRIES = 106;

	public static final int TYPE_WEBSERVER_FILE_CACHE_HITS = 107;

	public static final int TYPE_WEBSERVER_FILE_CACHE_MISSES = 108;

	public static final int TYPE_WEBSERVER_URI_CACHE_HITS_PERCENT = 109;

	public static final int TYPE_WEBSERVER_URI_CACHE_ENTRIES = 110;

	public static final int TYPE_WEBSERVER_URI_CACHE_HITS = 111;

	public static final int TYPE_WEBSERVER_URI_CACHE_MISSES = 112;

	public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT = 113;

	public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_ENTRIES = 114;

	public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS = 115;

	public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_MISSES = 116;

	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_HITS = 117;

	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_MISSES = 118;

	/**
	 * Number of Active Users
	 */
	public static final int TYPE_BUSY_USERS = 119;

	public static final int TYPE_RESOURCE_AVERAGE_WAIT_TIME = 120;

	/**
	 * Time to complete a page, which includes all web request completions and repeats plus the underlying duration for this page.
	 */
	public static final int TYPE_PAGE_AVERAGE_WAIT_TIME = 121;

	public static final int TYPE_BUSY_PAGE_USERS = 122;

	/**
	 * The standard deviation for duration entries.
	 */
	public static final int TYPE_DURATION_STANDARD_DEVIATION = 123;

	/**
	 * The standard deviation for time-to-first-buffer entries.
	 */
	public static final int TYPE_TTFB_STANDARD_DEVIATION = 124;

	/**
	 * The standard deviation for page duration entries.
	 */
	public static final int TYPE_PAGE_DURATION_STANDARD_DEVIATION = 125;

	public static final int TYPE_PAGE_DURATION_DETAIL = 126;

	/**
	 * Any kind of request completion
	 */
	public static final int TYPE_COMPLETIONS = 127;

	public static final int TYPE_TOTAL_COMPLETIONS = 128;

	public static final int TYPE_SUCCESSES = 129;

	/**
	 * No type uses id 130, so its table slots are never filled, yet the constructor accepts it.
	 */
	public static final int TYPE_FAILURES = 131;

	public static final int TYPE_TOTAL_PAGES_FAILED = 132;

	public static final int TYPE_FAILURE_RATE = 133;

	public static final int TYPE_PAGE_FAILURE_RATE = 134;

	public static final int TYPE_PAGES_FAILED = 135;

	public static final int TYPE_PAGES_SUCCEEDED = 136;

	public static final int TYPE_TRANSACTIONS_ABANDONED = 137;

	public static final int TYPE_OUTGOING_BANDWIDTH = 138;

	public static final int TYPE_USER_LEVEL = 139;

	public static final int TYPE_ATTEMPTS = 140;

	public static final int TYPE_SERVER_CACHE_SIZE = 141;

	public static final int TYPE_SERVER_CACHE_RATIO = 142;

	public static final int TYPE_CPU_STEAL_PCT = 143;

	public static final int TYPE_ENGINE_INCOMING_BANDWIDTH = 144;

	public static final int TYPE_ENGINE_OUTGOING_BANDWIDTH = 145;

	/**
	 * Indicates the percentage of entitled CPU that this logical CPU is using. Never cap this value at 100% because entitled CPU represents share only, while an individual virtual CPU has an explicit capacity range that may exceed 100%.
	 */
	public static final int TYPE_VIRTUAL_CPU_USAGE = 146;

	/**
	 * Represents the percentage of the logical machine's assigned CPU units that is supplied to this logical CPU.
	 */
	public static final int TYPE_CPU_ENTITLEMENT_USAGE = 147;

	/**
	 * Percent of time physical CPU is in involuntary wait.
	 */
	public static final int TYPE_PHYSICAL_CPU_STEAL = 148;

	public static final int TYPE_TCP_CONNECTIONS_ESTABLISHED_PERSEC = 149;

	public static final int TYPE_AVG_CAN_DUR = 150;

	public static final int TYPE_CAN_ATTEMPTS = 151;

	public static final int TYPE_AVG_WAITING_USERS = 152;

	/**
	 * Bytes Received/sec value from browser side
	 */
	public static final int TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC = 153;

	/**
	 * Bytes Transferred/sec value from browser side
	 */
	public static final int TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC = 154;

	/**
	 * The Memory % Committed Bytes In Use indicates the ratio of Committed memory Bytes in use relative to the limit
	 */
	public static final int TYPE_VM_MEMORY_PCT = 155;

	public static final int TYPE_TOTAL_PAGES_COMPLETED = 156;

	public static final int TYPE_ERROR_RATE = 157;

	public static final int TYPE_DISK_USAGE_PCT = 158;

	/**
	 * The number of client network connections to your database instance.
	 */
	public static final int TYPE_RDS_DATABASE_CONNECTIONS = 159;

	/**
	 * The amount of available random access memory.
	 */
	public static final int TYPE_RDS_FREEABLE_MEMORY = 160;

	/**
	 * The amount of available free storage space of a RDS instance.
	 */
	public static final int TYPE_RDS_FREE_STORAGE_SPACE = 161;

	/**
	 * The amount of time a Read Replica DB instance lags behind the source DB instance. Applies to MySQL, MariaDB, and PostgreSQL Read Replicas.
	 */
	public static final int TYPE_RDS_REPLICA_LAG = 162;

	/**
	 * Ending index of pre-defined metrics.
	 */
	public static final int METRIC_TYPE_MAX = TYPE_RDS_REPLICA_LAG;

	/**
	 * Every table has one slot per type from 0 through METRIC_TYPE_MAX, so a maximum of 162 gives
	 * 163 slots. A new type above the current maximum needs METRIC_TYPE_MAX moved to it. Otherwise
	 * its registration indexes past the end, and class initialization throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static final int NUM_METRICS = METRIC_TYPE_MAX + 1;

	public PredefinedMetricDefinition(int metric_type)
	{
		// Only the range is checked, not whether initDefinition ever filled the slot. An in-range
		// id without a registration yields a null name, renderer, mergers and export name, false
		// for isNumeric and 0 for the scale.
		if (metric_type >= METRIC_TYPE_MIN && metric_type <= METRIC_TYPE_MAX)
		{
			_type_id = metric_type;
			return;
		}
		throw new IllegalArgumentException(metric_type + " is not a pre-defined metric");
	}

	@Override
	public String getName()
	{
		return METRIC_NAME[ _type_id ];
	}

	@Override
	public String getDescription()
	{
		return METRIC_DESC[ _type_id ];
	}

	@Override
	public String getId()
	{
		return METRIC_ID[ _type_id ];
	}

	@Override
	public MetricRenderer getRenderer()
	{
		return METRIC_RENDERER[ _type_id ];
	}

	@Override
	public MetricStorage getStorage()
	{
		MetricStorage storage = METRIC_STORAGE[ _type_id ];
		// A null slot means no storage was given at registration, as for USER_LEVEL, ERROR_LIST,
		// PAGE_DURATION_DETAIL and the server counters. Those use object storage rather than a
		// primitive one.
		if (storage == null)
		{
			return ObjectMetricStorage.INSTANCE;
		}
		return storage;
	}

	@Override
	public boolean isNumeric()
	{
		return METRIC_NUMERIC[ _type_id ];
	}

	@Override
	public Color getDefaultColor()
	{
		// This is null when no color was given and the chart factory lookup failed while the class
		// was initializing.
		return METRIC_COLOR[ _type_id ];
	}

	@Override
	public int getDefaultChartDecimalPlaces()
	{
		return METRIC_DECIMAL_PLACES[ _type_id ];
	}

	@Override
	public float getDefaultScale()
	{
		return METRIC_SCALE[ _type_id ];
	}

	@Override
	public MetricMerger getParallelMerger()
	{
		// This is null for the server counters and for USER_LEVEL and ENGINE_STATUS, which
		// register no parallel merger.
		return PARALLEL_MERGER[ _type_id ];
	}

	@Override
	public MetricMerger getSerialMerger()
	{
		// This is null for USER_LEVEL, ENGINE_STATUS, ENGINE_USERS, ENGINE_TOTAL_CAP, PAGE_USERS,
		// TXN_USERS and WEBSERVER_CGI_REQUESTS_PERSEC.
		return SERIAL_MERGER[ _type_id ];
	}

	@Override
	public String getExportName()
	{
		return METRIC_EXPORT_NAME[ _type_id ];
	}

	public int getType()
	{
		return _type_id;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof PredefinedMetricDefinition)
		{
			// Equality depends only on the type id. A definition built with new
			// PredefinedMetricDefinition(TYPE_HITS) equals HITS even though they are separate
			// objects. Because of instanceof, a subclass instance with the same id also compares
			// equal.
			return _type_id == ((PredefinedMetricDefinition) obj)._type_id;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Only the type id varies, so any two instances that are equal by id always hash alike, as
		// equals requires.
		return PredefinedMetricDefinition.class.hashCode() ^ _type_id;
	}

	@Override
	public String toString()
	{
		// This returns the text looked up through TextFactory, which follows the loaded text
		// resources. getId is the value that stays fixed for a type.
		return getName();
	}

	/**
	 * These tables are indexed by type id and must stay declared above every definition field.
	 * Static fields initialize in textual order, and initDefinition writes into these tables. If
	 * they were moved below the first definition they would still be null, and class loading would
	 * fail with a NullPointerException.
	 */
	public final static String[] METRIC_ID = new String[ NUM_METRICS ];
	public final static MetricRenderer[] METRIC_RENDERER = new MetricRenderer[ NUM_METRICS ];
	public final static MetricStorage[] METRIC_STORAGE = new MetricStorage[ NUM_METRICS ];
	public final static boolean[] METRIC_NUMERIC = new boolean[ NUM_METRICS ];
	public final static int[] METRIC_DECIMAL_PLACES = new int[ NUM_METRICS ];
	public final static Color[] METRIC_COLOR = new Color[ NUM_METRICS ];
	public final static float[] METRIC_SCALE = new float[ NUM_METRICS ];
	public final static MetricMerger[] PARALLEL_MERGER = new MetricMerger[ NUM_METRICS ];
	public final static MetricMerger[] SERIAL_MERGER = new MetricMerger[ NUM_METRICS ];


	/**
	 * The same ordering rule applies to definitions that are used during initialization: each must
	 * be declared earlier than its user. FAILURE_RATE needs SUCCESSES and FAILURES. ERROR_RATE
	 * needs ERRORS, PAGES_SUCCEEDED and PAGES_FAILED. The standard deviations need AVG_DUR,
	 * AVG_TTFB or AVG_PAGE_DUR. PHYSICAL_CPU_STEAL_PCT reads CPU_STEAL_PCT's color. Declared
	 * later, any of these would still be null when passed or read.
	 */
	public final static String[] METRIC_NAME = new String[ NUM_METRICS ];
	public final static String[] METRIC_DESC = new String[ NUM_METRICS ];
	public final static String[] METRIC_EXPORT_NAME = new String[ NUM_METRICS ];

	/**
	 * The elapsed time of the test.
	 */
	public final static PredefinedMetricDefinition
	ELAPSED_TIME =
			initDefinition(TYPE_ELAPSED_TIME, "time", ElapsedTimeRenderer.INSTANCE, false, 0, Color.BLACK,
					FirstValueMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * The total number of server interactions of any kind between the start and end of each user load-testing session. Server interactions include the original request and all completions, successes, and failures specified by TYPE_REPEATS.
	 */
	@Deprecated
	public final static PredefinedMetricDefinition
	REPEATS =
			initDefinition(
					TYPE_REPEATS,
					"repeats",
					MetricRenderer.DEFAULT,
					true, 0, Color.BLACK,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE,
					1.0f,
					LongMetricStorage.INSTANCE);

	/**
	 * Number of any web request completions, which is the sum of any server interaction successes and failures specified by TYPE_SUCCESSES and TYPE_FAILURES but excluding web request aborts.
	 */
	public final static PredefinedMetricDefinition
	COMPLETIONS =
			initDefinition(
					TYPE_COMPLETIONS,
					"completions",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLACK,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * Total number of any web request completions, which is the sum of any server interaction successes and failures specified by TYPE_SUCCESSES and TYPE_FAILURES but excluding web request aborts.
	 */
	public final static PredefinedMetricDefinition
	TOTAL_COMPLETIONS =
			initDefinition(
					TYPE_TOTAL_COMPLETIONS,
					"total_completions",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLACK,
					SummationMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * Number of non-error, interaction-free web request responses, derived from the count of web request non-error responses subtracted from the count of interaction requests. This count is specific to the types of web requests configured for this web application test. Errored or failed requests (e.g., 400, 404, 503) may be considered "non-errors" by some people.
	 */
	public final static PredefinedMetricDefinition
	SUCCESSES =
			initDefinition(
					TYPE_SUCCESSES,
					"successes",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GREEN,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * The total number of attempts.
	 */
	public final static PredefinedMetricDefinition
	ATTEMPTS =
			initDefinition(
					TYPE_ATTEMPTS,
					"attemtps",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GRAY,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * Number of hits made against the web server. This includes the original page and resource requests.
	 */
	public final static PredefinedMetricDefinition
	HITS =
			initDefinition(
					TYPE_HITS,
					"hits",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GRAY,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, IntegerMetricStorage.INSTANCE
			);

	/**
	 * The total number of users configured for the web application load test. For multi-user simulations, this value can have a standard deviation because of startup timing or slower response times for some users relative to others.
	 */
	public final static PredefinedMetricDefinition
	TOTAL_USERS =
			initDefinition(
					TYPE_TOTAL_USERS,
					"users_tot",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLUE,
					SummationMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f, IntegerMetricStorage.INSTANCE
			);

	/**
	 * The running total number of users configured for the web application load test. For multi-user simulations, this value can have a standard deviation because of startup timing or slower response times for some users relative to others.
	 */
	public final static PredefinedMetricDefinition
	USERS =
			initDefinition(
					TYPE_USERS,
					"users",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLUE,
					SummationMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f, IntegerMetricStorage.INSTANCE
			);

	/**
	 * The number of users that are actively sending and receiving server requests.
	 */
	public final static PredefinedMetricDefinition
	BUSY_USERS =
			initDefinition(
					TYPE_BUSY_USERS,
					"busy_users",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.CYAN,
					SummationMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f, IntegerMetricStorage.INSTANCE
			);

	/**
	 * The number of concurrent virtual users (VUs) hitting this part of the plan
	 */
	public final static PredefinedMetricDefinition
	USER_LEVEL =
			initDefinition(
					TYPE_USER_LEVEL,
					"user_level",
					UserLevelRenderer.INSTANCE,
					true,
					0,
					Color.CYAN,
					null,
					null,
					1.0f
			);

	/**
	 * The number of page users that are actively sending and receiving server requests.
	 */
	public final static PredefinedMetricDefinition
	BUSY_PAGE_USERS =
			initDefinition(
					TYPE_BUSY_PAGE_USERS,
					"busy_page_users",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.CYAN,
					SummationMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f, IntegerMetricStorage.INSTANCE
			);

	/**
	 * The amount of time users spend waiting for resources to load.
	 */
	public final static PredefinedMetricDefinition
	RESOURCE_AVERAGE_WAIT_TIME =
			initDefinition(TYPE_RESOURCE_AVERAGE_WAIT_TIME, "resource_average_wait", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 0, Color.GREEN.darker(),
					new LongAverageMerger(PredefinedMetricDefinition.BUSY_USERS), LastValueMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * The amount of time users spend waiting for page to load.
	 */
	public final static PredefinedMetricDefinition
	PAGE_AVERAGE_WAIT_TIME =
			initDefinition(TYPE_PAGE_AVERAGE_WAIT_TIME, "page_average_wait", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.GREEN.darker(),
					new LongAverageMerger(PredefinedMetricDefinition.BUSY_PAGE_USERS), LastValueMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * The number of users that have issued an engine request but have not been serviced across all of the engines. A high number of waiting users is indicaive of CPU or memory constraints.
	 */
	public final static PredefinedMetricDefinition
	AVERAGE_WAITING_USERS =
			initDefinition(TYPE_AVG_WAITING_USERS, "avg_waiting_users", DecimalRenderer.INSTANCE_1PLACE, true, 3, Color.GREEN.brighter(),
					SummationMerger.INSTANCE, AveragingMerger.INSTANCE, 1.0f, FloatMetricStorage.INSTANCE);

	/**
	 * Total number of errors, some interaction- and resource-specific and some not, in the web application test. These errors may or may not be logged by servers and probes configured for the system under test.
	 */
	public final static PredefinedMetricDefinition
	TOTAL_ERRORS =
			initDefinition(
					TYPE_TOTAL_ERRORS,
					"errors_tot",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.ORANGE,
					SummationMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * Number of errors, some interaction- and resource-specific and some not, occurred during the web application test. These errors may or may not be logged by servers and probes configured for the system under test.
	 */
	public final static PredefinedMetricDefinition
	ERRORS =
			initDefinition(
					TYPE_ERRORS,
					"errors",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.ORANGE,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * The total number of unsuccessful responses of any web request completions.
	 */
	public final static PredefinedMetricDefinition
	FAILURES =
			initDefinition(
					TYPE_FAILURES,
					"failures",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.ORANGE,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * Failure ratio, derived from successes and failures.
	 */
	public final static PredefinedMetricDefinition
	FAILURE_RATE =
			initDefinition(
					TYPE_FAILURE_RATE,
					"failure_rate",
					PercentRenderer.INSTANCE_2PLACES,
					true, 2,
					Color.RED,
					new FailureRateMerger(SUCCESSES, FAILURES),
					new FailureRateMerger(SUCCESSES, FAILURES), 100.0f, FloatMetricStorage.INSTANCE);

	/**
	 * Average number of hits per second during the user simulation. This value includes hits made to all servers in the system under test.
	 */
	public final static PredefinedMetricDefinition
	HITS_SEC =
			initDefinition(
					TYPE_HITS_SEC,
					"hitssec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.RED,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, 1.0f, FloatMetricStorage.INSTANCE
			);

	/**
	 * Total amount of data transferred (sent and received) between all clients and servers, shown in bits when the bytes-to-bits conversion is enabled. This value includes all characters interchanged (including headers) between clients and servers.
	 */
	public final static PredefinedMetricDefinition
	BANDWIDTH_OUT =
			initDefinition(
					TYPE_INCOMING_BANDWIDTH,
					"transfer_out",
					BandwidthRenderer.INSTANCE_BYTES,
					true,
					0,
					Color.GREEN,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()?8.0f:1.0f), LongMetricStorage.INSTANCE
			);


	/**
	 * The bits-per-byte choice is read once from SystemProperties while the class initializes.
	 * Later changes to that setting do not alter the scale already stored for this type.
	 */
	public final static PredefinedMetricDefinition
			BANDWIDTH_IN =
			initDefinition(
					TYPE_OUTGOING_BANDWIDTH,
					"transfer_in",
					BandwidthRenderer.INSTANCE_BYTES,
					true, 0,
					Color.RED,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE,
					(SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()?8.0f:1.0f), LongMetricStorage.INSTANCE
			);

	/**
	 * Total amount of data transferred (sent and received) from the engine
	 */
	public final static PredefinedMetricDefinition
	ENGINE_BANDWIDTH_OUT =
			initDefinition(
					TYPE_ENGINE_OUTGOING_BANDWIDTH,
					"engine_transfer_out",
					BandwidthRenderer.INSTANCE_BYTES,
					true,
					0,
					Color.GREEN,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()?8.0f:1.0f), LongMetricStorage.INSTANCE
			);


	/**
	 * Engine bandwidth is summed across simultaneous sources and averaged across time. Engines at
	 * 3,000 and 5,000 bytes/s give 8,000, while intervals at 3,000 then 5,000 give 4,000.
	 */
	public final static PredefinedMetricDefinition
			ENGINE_BANDWIDTH_IN =
			initDefinition(
					TYPE_ENGINE_INCOMING_BANDWIDTH,
					"engine_transfer_in",
					BandwidthRenderer.INSTANCE_BYTES,
					true,
					0,
					Color.RED,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()?8.0f:1.0f), LongMetricStorage.INSTANCE
			);

	/**
	 * Average number of guided user cases issued per minute during the test.
	 */
	public final static PredefinedMetricDefinition
	CASES_PER_MIN =
			initDefinition(
					TYPE_CASES_PER_MIN,
					"casesmin",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.MAGENTA,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, 1.0f, FloatMetricStorage.INSTANCE
			);

	/**
	 * Total number of times the original request and all completions, successes, and failures specified by TYPE_REPEATS in the web application test were sent and received.
	 */
	@Deprecated
	public final static PredefinedMetricDefinition
	TOTAL_REPEATS =
			initDefinition(
					TYPE_TOTAL_REPEATS,
					"repeats_tot",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLACK,
					SummationMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f);

	/**
	 * Amount of data received by clients measured in bytes. This value includes the data received from all servers in the system under test.
	 */
	public final static PredefinedMetricDefinition
	SIZE_TOTAL =
			initDefinition(
					TYPE_SIZE_TOTAL,
					"size_tot",
					BytesRenderer.INSTANCE,
					true,
					0,
					Color.BLACK,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Average amount of data sent to clients measured in bytes. This value includes the data sent from all servers in the system under test.
	 */
	public final static PredefinedMetricDefinition
	SIZE_AVG =
			initDefinition(
					TYPE_SIZE_AVG,
					"size_avg",
					BytesRenderer.INSTANCE,
					true,
					0,
					Color.CYAN.darker(),
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }),
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }), 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * Average transfer rate of data received from the servers and sent to the clients. This value is the average of data transfer rates from all servers in the system under test.
	 */
	public final static PredefinedMetricDefinition
	AVG_SPEED =
			initDefinition(
					TYPE_AVG_SPEED,
					"transfer_avg",
					BandwidthRenderer.INSTANCE_BYTES,
					true,
					0,
					Color.GREEN.darker(),
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }),
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }), (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()?8.0f:1.0f), LongMetricStorage.INSTANCE
			);

	/**
	 * Minimum time (minutes:seconds.milliseconds) to perform the web request's URL processing send and receive activities. For multi-user simulations, this includes values across all users.
	 */
	public final static PredefinedMetricDefinition
	MIN_DUR =
			initDefinition(TYPE_MIN_DUR, "dur_min", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, new Color(0x99, 0x66, 0xCC),
					ComparisonMerger.MINIMUM_MERGER,
					ComparisonMerger.MINIMUM_MERGER, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Average time (minutes:seconds.milliseconds) to perform the web request's URL processing send and receive activities. For multi-user simulations, this includes values across all users.
	 */
	public final static PredefinedMetricDefinition
	AVG_DUR =
			initDefinition(TYPE_AVG_DUR, "dur_avg", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, new Color(204, 204, 0),
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }),
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }), 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Standard deviation of the duration between all users' entries (minutes:seconds.milliseconds or any other time units)
	 */
	public final static PredefinedMetricDefinition
	DURATION_STANDARD_DEVIATION =
			initDefinition(TYPE_DURATION_STANDARD_DEVIATION, "dur_sdev", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, null,
					new StandardDeviationMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }, AVG_DUR),
					new StandardDeviationMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }, AVG_DUR), 1.0f, DoubleMetricStorage.INSTANCE);

	/**
	 * Maximum time (minutes:seconds.milliseconds) to perform the web request's URL processing send and receive activities. For multi-user simulations, this includes values across all users.
	 */
	public final static PredefinedMetricDefinition
	MAX_DUR =
			initDefinition(TYPE_MAX_DUR, "dur_max", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, new Color(255, 0, 0),
					ComparisonMerger.MAXIMUM_MERGER,
					ComparisonMerger.MAXIMUM_MERGER, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Minimum average time to first buffer (minutes:seconds.milliseconds) for all web requests. For multi-user simulations, this includes values across all users. TTFB is calculated by measuring the response time between sending an HTTP request and receiving the first byte of the HTTP body response from the web server. It is important to note that in some high user volume applications this metric may be less than TTFB calculated in other tools. These tools may be measuring to the end of the first packet, not the first byte, which results in a slightly different measurement of this metric.
	 */
	public final static PredefinedMetricDefinition
	MIN_TTFB =
			initDefinition(TYPE_MIN_TTFB, "TTFB_min", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.MAGENTA,
					ComparisonMerger.MINIMUM_MERGER,
					ComparisonMerger.MINIMUM_MERGER, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Average time to first buffer (minutes:seconds.milliseconds) for all web requests. For multi-user simulations, this includes values across all users. TTFB is calculated by measuring the response time between sending an HTTP request and receiving the first byte of the HTTP body response from the web server. It is important to note that in some high user volume applications this metric may be less than TTFB calculated in other tools. These tools may be measuring to the end of the first packet, not the first byte, which results in a slightly different measurement of this metric.
	 */
	public final static PredefinedMetricDefinition
	AVG_TTFB =
			initDefinition(TYPE_AVG_TTFB, "TTFB_avg", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.YELLOW.darker(),
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }),
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }), 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Maximum average TTFB (minutes:seconds.milliseconds) for all web requests. For multi-user simulations, this includes values across all users. TTFB is calculated by measuring the response time between sending an HTTP request and receiving the first byte of the HTTP body response from the web server. It is important to note that in some high user volume applications this metric may be less than TTFB calculated in other tools. These tools may be measuring to the end of the first packet, not the first byte, which results in a slightly different measurement of this metric.
	 */
	public final static PredefinedMetricDefinition
	MAX_TTFB =
			initDefinition(TYPE_MAX_TTFB, "TTFB_max", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.RED,
					ComparisonMerger.MAXIMUM_MERGER,
					ComparisonMerger.MAXIMUM_MERGER, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Standard deviation of the time to first buffer between all users' entries (minutes:seconds.milliseconds or any other time units)
	 */
	public final static PredefinedMetricDefinition
	TTFB_STANDARD_DEVIATION =
			initDefinition(TYPE_TTFB_STANDARD_DEVIATION, "TTFB_sdev", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, null,
					new StandardDeviationMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }, AVG_TTFB),
					new StandardDeviationMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }, AVG_TTFB), 1.0f, DoubleMetricStorage.INSTANCE);

	/**
	 * Average number of pages requested per second during the test run.
	 */
	public final static PredefinedMetricDefinition
	PAGES_PER_SEC =
			initDefinition(TYPE_PAGES_PER_SEC, "pages_sec", DecimalRenderer.INSTANCE_1PLACE, true, 1, Color.PINK,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, 1.0f, FloatMetricStorage.INSTANCE);

	/**
	 * Total number of pages completed during the Web load test run.
	 */
	public final static PredefinedMetricDefinition
	PAGES_COMPLETED =
			initDefinition(TYPE_PAGES_COMPLETED, "pages_complete", MetricRenderer.DEFAULT, true, 0, Color.BLACK,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, IntegerMetricStorage.INSTANCE);

	/**
	 * Derived value of total unsuccessful pages which had an error looked up through the URL reponse for the error message.
	 */
	public final static PredefinedMetricDefinition
	PAGES_FAILED =
			initDefinition(TYPE_PAGES_FAILED, "pages_failed", MetricRenderer.DEFAULT, true, 0, Color.ORANGE,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Derived value of total succesful pages which had an error or no response looked up through the URL reponse or absense of response.
	 */
	public final static PredefinedMetricDefinition
	PAGES_SUCCEEDED =
			initDefinition(TYPE_PAGES_SUCCEEDED, "pages_succeeded", MetricRenderer.DEFAULT, true, 0, Color.GREEN,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Error ratio, derived from errors and page successes and failures.
	 */
	public final static PredefinedMetricDefinition
	ERROR_RATE =
			initDefinition(TYPE_ERROR_RATE, "error_rate", PercentRenderer.INSTANCE_2PLACES, true, 2, Color.RED.darker(),
					new ErrorRateMerger(ERRORS, PAGES_SUCCEEDED, PAGES_FAILED),
					new ErrorRateMerger(ERRORS, PAGES_SUCCEEDED, PAGES_FAILED), 100.0f, FloatMetricStorage.INSTANCE);

	/**
	 * Disk usage percentage.
	 */
	public final static PredefinedMetricDefinition
	DISK_USAGE_PCT =
			initDefinition(TYPE_DISK_USAGE_PCT, "disk_usage_pct", PercentRenderer.INSTANCE, true, 0, Color.MAGENTA.darker(), null, AveragingMerger.INSTANCE, 1.0f);


	/**
	 * The number of client network connections to your database instance.
	 */
	public final static PredefinedMetricDefinition
	RDS_DATABASE_CONNECTIONS =
			initDefinition(TYPE_RDS_DATABASE_CONNECTIONS, "rds_connections", MetricRenderer.DEFAULT, true, 0, Color.GREEN.darker(), null, AveragingMerger.INSTANCE, 1.0f);

	/**
	 * The amount of available random access memory.
	 */
	public final static PredefinedMetricDefinition
	RDS_FREEABLE_MEMORY =
			initDefinition(TYPE_RDS_FREEABLE_MEMORY, "rds_freeable_memory", BytesRenderer.INSTANCE, true, 0, Color.ORANGE, null, AveragingMerger.INSTANCE, 1.0f);

	/**
	 * The amount of available free storage space of a RDS instance.
	 */
	public final static PredefinedMetricDefinition
	RDS_FREE_STORAGE_SPACE =
			initDefinition(TYPE_RDS_FREE_STORAGE_SPACE, "rds_free_storage", BytesRenderer.INSTANCE, true, 0, Color.BLUE, null, AveragingMerger.INSTANCE, 1.0f);

	/**
	 * The amount of time a Read Replica DB instance lags behind the source DB instance. Applies to MySQL, MariaDB, and PostgreSQL Read Replicas.
	 */
	public final static PredefinedMetricDefinition
	RDS_REPLICA_LAG =
			initDefinition(TYPE_RDS_REPLICA_LAG, "rds_replica_lag", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 0, Color.MAGENTA, null, AveragingMerger.INSTANCE, 1.0f);


	/**
	 * Total number of pages errors
	 */
	public final static PredefinedMetricDefinition
	TOTAL_PAGES_FAILED =
			initDefinition(TYPE_TOTAL_PAGES_FAILED, "total_pages_failed", MetricRenderer.DEFAULT, true, 0, Color.ORANGE,
					SummationMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * The total number of completed pages
	 */
	public final static PredefinedMetricDefinition
	TOTAL_PAGES_COMPLETED =
			initDefinition(TYPE_TOTAL_PAGES_COMPLETED, "total_pages_completed", MetricRenderer.DEFAULT, true, 0, Color.GREEN,
					SummationMerger.INSTANCE,
					LastValueMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Failure ratio, derived from page completions and page failures.
	 */
	public final static PredefinedMetricDefinition
	PAGE_FAILURE_RATE =
			initDefinition(
					TYPE_PAGE_FAILURE_RATE,
					"page_failure_rate",
					PercentRenderer.INSTANCE_2PLACES,
					true, 2,
					Color.RED,
					new FailureRateMerger(PAGES_COMPLETED, PAGES_FAILED),
					new FailureRateMerger(PAGES_COMPLETED, PAGES_FAILED), 100.0f, FloatMetricStorage.INSTANCE);

	/**
	 * Abandoned transactions are counted as integers and summed both ways. Three in one interval
	 * and four in the next give seven, and the same holds across two sources.
	 */
	public final static PredefinedMetricDefinition
			TRANSACTIONS_ABANDONED =
			initDefinition(TYPE_TRANSACTIONS_ABANDONED, "transactions_abandoned", MetricRenderer.DEFAULT, true, 0, Color.ORANGE.darker(),
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, IntegerMetricStorage.INSTANCE);

	/**
	 * Minimum time for this page to complete the web request's URL processing send and receive activities. For multi-user simulations, this includes values across all users...
	 */
	public final static PredefinedMetricDefinition
	MIN_PAGE_DUR =
			initDefinition(TYPE_MIN_PAGE_DUR, "min_page_dur", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, new Color(0x99, 0x66, 0xCC),
					ComparisonMerger.MINIMUM_MERGER,
					ComparisonMerger.MINIMUM_MERGER, 1.0f, LongMetricStorage.INSTANCE);


	/**
	 * Maximum time for this page to complete the web request's URL processing send and receive activities. For multi-user simulations, this includes values across all users...
	 */
	public final static PredefinedMetricDefinition
	MAX_PAGE_DUR =
			initDefinition(TYPE_MAX_PAGE_DUR, "max_page_dur", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, new Color(255, 0, 0),
					ComparisonMerger.MAXIMUM_MERGER,
					ComparisonMerger.MAXIMUM_MERGER, 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Average duration for this page to complete the web request's URL processing send and receive activities. For multi-user simulations, this includes values across all users...
	 */
	public final static PredefinedMetricDefinition
	AVG_PAGE_DUR =
			initDefinition(TYPE_AVG_PAGE_DUR, "avg_page_dur", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, new Color(204, 204, 0),
					new LongAverageMerger(PAGES_COMPLETED),
					new LongAverageMerger(PAGES_COMPLETED), 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Standard deviation of the page's duration between all users' entries (minutes:seconds.milliseconds)
	 */
	public final static PredefinedMetricDefinition
	PAGE_DURATION_STANDARD_DEVIATION =
			initDefinition(TYPE_PAGE_DURATION_STANDARD_DEVIATION, "page_dur_sdev", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, null,
					new StandardDeviationMerger(PAGES_COMPLETED, AVG_PAGE_DUR),
					new StandardDeviationMerger(PAGES_COMPLETED, AVG_PAGE_DUR), 1.0f, DoubleMetricStorage.INSTANCE);


	/**
	 * Time for this page to complete the web request's URL processing send and receive activities. For multi-user simulations, this includes values across all users...
	 */
	public final static PredefinedMetricDefinition
	PAGE_DURATION_DETAIL =
			initDefinition(TYPE_PAGE_DURATION_DETAIL, "page_dur_detail", DurationDetailRenderer.INSTANCE, true, 3, Color.BLACK,
				new DurationDetailMerger(), new DurationDetailMerger(), 1.0f
			);

	/**
	 * List of any errors encountered as well as the metrics associated with that error.
	 */
	public final static PredefinedMetricDefinition ERROR_LIST =
					initDefinition(TYPE_ERROR_LIST, "error_list", MetricRenderer.DEFAULT, false, 0, Color.BLACK,
							new ErrorListMerger(), new ErrorListMerger(), 1.0f);

	/**
	 * Average time for connection setup
	 */
	public final static PredefinedMetricDefinition
	AVG_CAN_DUR =
			initDefinition(TYPE_AVG_CAN_DUR, "CAN_dur_avg", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3, Color.ORANGE,
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }),
					new LongAverageMerger(new MetricDefinition[] { COMPLETIONS,
							REPEATS }), 1.0f, LongMetricStorage.INSTANCE);

	/**
	 * Derived value of total connection attempts
	 */
	public final static PredefinedMetricDefinition
	CAN_ATTEMPTS =
			initDefinition(TYPE_CAN_ATTEMPTS, "CAN_attempts", MetricRenderer.DEFAULT, true, 0, Color.PINK,
					SummationMerger.INSTANCE,
					SummationMerger.INSTANCE, 1.0f, LongMetricStorage.INSTANCE
			);

	/**
	 * The number of pages requested by simulated users. This does not include any resources that may be requested by browsers for a page.
	 */
	@Deprecated
	public final static PredefinedMetricDefinition
	PAGE_USERS =
			initDefinition(
					TYPE_PAGE_USERS,
					"page_users",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLUE,
					SummationMerger.INSTANCE,
					null, 1.0f);

	/**
	 * The number of guided cases available for simulated users.
	 */
	@Deprecated
	public final static PredefinedMetricDefinition
	TXN_USERS =
			initDefinition(
					TYPE_TXN_USERS,
					"txn_users",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLUE,
					SummationMerger.INSTANCE,
					null, 1.0f);

	/**
	 * Number of users being simulated at any time, which includes the initial users plus per-minute user additions and the test plan's ramp-up users.
	 */
	public final static PredefinedMetricDefinition
	ENGINE_USERS =
			initDefinition(
					TYPE_ENGINE_USERS,
					"engine_users",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLUE,
					SummationMerger.INSTANCE,
					null, 1.0f);

	/**
	 * The user capacity per engine.
	 */
	public final static PredefinedMetricDefinition
	ENGINE_TOTAL_CAP =
			initDefinition(
					TYPE_ENGINE_TOTAL_CAP,
					"engine_cap",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.RED,
					SummationMerger.INSTANCE,
					null, 1.0f);

	/**
	 * The status of the engine
	 */
	public final static PredefinedMetricDefinition
	ENGINE_STATUS =
			initDefinition(
					TYPE_ENGINE_STATUS,
					"engine_status",
					MetricRenderer.DEFAULT,
					false, 0, Color.GREEN,
					null,
					null, 1.0f);

	/**
	 * The percentage of time that the processor is executing a non-idle thread.
	 */
	public final static PredefinedMetricDefinition
	CPU_PCT =
			initDefinition(
					TYPE_CPU_PCT,
					"cpu",
					PercentRenderer.INSTANCE,
					true,
					0,
					Color.CYAN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * Percentage of time the CPU is unable to run because the hypervisor is running another logical machine.
	 * Typically, the CPU is competing with other software on the same logical machine, other logical machines running on the same hypervisor, or with the hypervisor itself.
	 * Relevant to cloud computing.
	 */
	public final static PredefinedMetricDefinition
	CPU_STEAL_PCT =
			initDefinition(
					TYPE_CPU_STEAL_PCT,
					"cpusteal",
					PercentRenderer.INSTANCE,
					true,
					0,
					Color.BLUE.brighter(),
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * Indicates the approximate percentage of entitled CPU that this logical CPU is using. Values close to 100% indicate the limit of the entitlement has been reached. Measured in system clock ticks.
	 */
	public final static PredefinedMetricDefinition
	VIRTUAL_CPU_PCT =
			initServerDefinition(
					TYPE_VIRTUAL_CPU_USAGE,
					"cpuvirtual",
					PercentRenderer.INSTANCE,
					0,
					Color.RED,
					AveragingMerger.INSTANCE);

	/**
	 * Percentage of virtual CPU entitlement being used. Unlike virtual CPU %, this value is capped at 100%, and thus represents utilization of a finite amount of capacity.
	 */
	public final static PredefinedMetricDefinition
	ENTITLEMENT_CPU_PCT;

	/**
	 * Static blocks and field initializers run in textual order. This block therefore registers
	 * the entitlement metric between VIRTUAL_CPU_PCT and PHYSICAL_CPU_STEAL_PCT, and it must stay
	 * below the table declarations it writes into.
	 */
	static
	{
		// percent format without the x100 multiplier, falling back to the percent renderer
		MetricRenderer renderer;
		// The cast below only holds when the platform's percent instance is a DecimalFormat. Any
		// other NumberFormat lands in the catch instead of aborting class initialization.
		try
		{
			// A percent instance normally multiplies by 100, so an entitlement value of 85 would
			// print as "8,500%". With the multiplier set to 1 it prints as "85%".
			NumberFormat format = NumberFormat.getPercentInstance();
			((DecimalFormat) format).setMultiplier(1);
			renderer = new TextFormatRenderer(format);
		}
		catch (ClassCastException cce)
		{
			Debug.log.out("PredefinedMetricDefintion - unexpected implementation of percent format", cce);
			// On this path the ordinary percent renderer is used, and the multiplier change above
			// does not apply.
			renderer = PercentRenderer.INSTANCE;
		}
		// The blank final gets exactly one assignment, after either path has chosen a renderer.
		ENTITLEMENT_CPU_PCT =
			initServerDefinition(
				TYPE_CPU_ENTITLEMENT_USAGE,
				"cpuentitlement",
				renderer,
				0,
				Color.GREEN, AveragingMerger.INSTANCE);
	}

	/**
	 * The percentage of physical CPU untilization stolen.
	 */
	public final static PredefinedMetricDefinition
	PHYSICAL_CPU_STEAL_PCT =
			initServerDefinition(
					TYPE_PHYSICAL_CPU_STEAL,
					"cpuphysicalsteal",
					PercentRenderer.INSTANCE,
					0,
					CPU_STEAL_PCT.getDefaultColor(),
					AveragingMerger.INSTANCE);

	/**
	 * Percent of unused memory allocated to the operating system.
	 */
	public final static PredefinedMetricDefinition
	MEMORY_PCT =
			initDefinition(
					TYPE_MEMORY_PCT,
					"mem",
					PercentRenderer.INSTANCE,
					true,
					0,
					Color.ORANGE,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * Real-time memory usage
	 */
	public final static PredefinedMetricDefinition
	VM_MEMORY_PCT =
			initDefinition(
					TYPE_VM_MEMORY_PCT,
					"vm_mem",
					PercentRenderer.INSTANCE,
					true,
					0,
					Color.ORANGE,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * Server counters like this have no parallel merger and are averaged over time, so readings of
	 * 1,200 and 1,800 per second give 1,500. Charts show one decimal place even though the
	 * renderer is the default one.
	 */
	public final static PredefinedMetricDefinition
	CPU_CONTEXT_SWITCHES_PERSEC =
			initDefinition(
					TYPE_CPU_CONTEXT_SWITCHES_PERSEC,
					"cpu_context_switches_persec",
					MetricRenderer.DEFAULT,
					true,
					1,
					Color.RED,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	CPU_PROCESS_QUEUE_LENGTH =
			initDefinition(
					TYPE_CPU_PROCESS_QUEUE_LENGTH,
					"cpu_process_queue_length",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GREEN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * The page read/sec value indicates the rate of pages read from disk to resolve hard page faults.
	 */
	public final static PredefinedMetricDefinition
	MEMORY_PAGE_READS_PERSEC =
			initDefinition(
					TYPE_MEMORY_PAGE_READS_PERSEC,
					"memory_page_reads_persec",
					DecimalRenderer.INSTANCE_2PLACES,
					true,
					0,
					Color.GREEN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * The page writes/sec value indicates the rate of pages written to disk to free up space in physical memory.
	 */
	public final static PredefinedMetricDefinition
	MEMORY_PAGE_WRITES_PERSEC =
			initDefinition(
					TYPE_MEMORY_PAGE_WRITES_PERSEC,
					"memory_page_writes_persec",
					DecimalRenderer.INSTANCE_2PLACES,
					true,
					0,
					Color.RED,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DISK_PCT_IOTIME =
			initDefinition(
					TYPE_DISK_PCT_IOTIME,
					"disk_pct_iotime",
					PercentRenderer.INSTANCE,
					true,
					0,
					Color.MAGENTA,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DISK_AVG_SERVICE_TIME =
			initDefinition(
					TYPE_DISK_AVG_SERVICE_TIME,
					"disk_service_time",
					DecimalRenderer.INSTANCE_2PLACES,
					true,
					2,
					Color.ORANGE,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DISK_READS_PERSEC =
			initDefinition(
					TYPE_DISK_READS_PERSEC,
					"disk_reads_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.GREEN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DISK_WRITES_PERSEC =
			initDefinition(
					TYPE_DISK_WRITES_PERSEC,
					"disk_writes_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.RED,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DISK_QUEUE_LENGTH =
			initDefinition(
					TYPE_DISK_QUEUE_LENGTH,
					"disk_queue_length",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLUE,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	NETWORK_PACKETS_RX_PERSEC =
			initDefinition(
					TYPE_NETWORK_PACKETS_RX_PERSEC,
					"network_packets_rx_persec",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.CYAN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	NETWORK_PACKETS_TX_PERSEC =
			initDefinition(
					TYPE_NETWORK_PACKETS_TX_PERSEC,
					"network_packets_tx_persec",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.ORANGE,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * Network byte rates take the same bits-per-byte scale as the bandwidth metrics. They get no
	 * storage argument, however, so unlike those they fall back to object storage.
	 */
	public final static PredefinedMetricDefinition
	NETWORK_BYTES_RX_PERSEC =
			initDefinition(TYPE_NETWORK_BYTES_RX_PERSEC, "network_bytes_rx_persec", BandwidthRenderer.INSTANCE_BYTES, true, 0, Color.GREEN,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()?8.0f:1.0f));

	/**
	 * This has the same merging, scale and storage fallback as NETWORK_BYTES_RX_PERSEC, and it is
	 * listed in DEFAULT_SUMMARY_METRICS.
	 */
	public final static PredefinedMetricDefinition
	BROWSER_ENGINE_BYTES_RX_PERSEC =
			initDefinition(TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC, "browser_engine_bytes_rx_persec", BandwidthRenderer.INSTANCE_BYTES, true, 0, Color.GREEN,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()?8.0f:1.0f));

	public final static PredefinedMetricDefinition
	NETWORK_BYTES_TX_PERSEC =
			initDefinition(TYPE_NETWORK_BYTES_TX_PERSEC, "network_bytes_tx_persec", BandwidthRenderer.INSTANCE_BYTES, true, 0, Color.RED,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()?8.0f:1.0f));

	public final static PredefinedMetricDefinition
	BROWSER_ENGINE_BYTES_TX_PERSEC =
			initDefinition(TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC, "browser_engine_bytes_tx_persec", BandwidthRenderer.INSTANCE_BYTES, true, 0, Color.RED,
					SummationMerger.INSTANCE,
					AveragingMerger.INSTANCE, (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()?8.0f:1.0f));

	/**
	 * Error counts are summed over time rather than averaged, so 2 errors in one interval and 5 in
	 * the next give 7.
	 */
	public final static PredefinedMetricDefinition
	NETWORK_RX_ERRORS =
			initDefinition(
					TYPE_NETWORK_RX_ERRORS,
					"network_rx_errors",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.RED,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	NETWORK_TX_ERRORS =
			initDefinition(
					TYPE_NETWORK_TX_ERRORS,
					"network_tx_errors",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.MAGENTA,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	NETWORK_OUTGOING_COLLISIONS =
			initDefinition(
					TYPE_NETWORK_OUTGOING_COLLISIONS,
					"network_collisions",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.ORANGE,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	TCP_CONNECTIONS_ESTABLISHED =
			initDefinition(
					TYPE_TCP_CONNECTIONS_ESTABLISHED,
					"tcp_connections_established",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GREEN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * This is registered through initServerDefinition like the CPU virtualization metrics, with
	 * one chart decimal place and a one-place renderer.
	 */
	public final static PredefinedMetricDefinition
	TCP_CONNECTIONS_ESTABLISHED_PERSEC =
			initServerDefinition(
					TYPE_TCP_CONNECTIONS_ESTABLISHED_PERSEC,
					"tcp_connections_established_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					1,
					Color.GREEN.darker(),
					AveragingMerger.INSTANCE);

	public final static PredefinedMetricDefinition
	TCP_CONNECTION_FAILURES =
			initDefinition(
					TYPE_TCP_CONNECTION_FAILURES,
					"tcp_connection_failures",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.RED,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	TCP_SEGMENTS_RETRANSMITTED_PERSEC =
			initDefinition(
					TYPE_TCP_SEGMENTS_RETRANSMITTED_PERSEC,
					"tcp_segments_retransmitted_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.ORANGE,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	MEMORY_MAJOR_PAGE_FAULTS_PERSEC =
			initDefinition(
					TYPE_MEMORY_MAJOR_PAGE_FAULTS_PERSEC,
					"memory_major_page_faults_persec",
					MetricRenderer.DEFAULT,
					true,
					1,
					Color.RED,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	MEMORY_PAGEINS_PERSEC =
			initDefinition(
					TYPE_MEMORY_PAGEINS_PERSEC,
					"memory_pageins_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.BLUE,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	MEMORY_PAGEOUTS_PERSEC =
			initDefinition(
					TYPE_MEMORY_PAGEOUTS_PERSEC,
					"memory_pageouts_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.ORANGE,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * A null color here is replaced by the chart factory's default for this type during
	 * registration.
	 */
	public final static PredefinedMetricDefinition
	CACHE_MEMORY_ALLOCATION =
			initDefinition(
					TYPE_SERVER_CACHE_SIZE,
					"cache_memory_allocation",
					BytesRenderer.INSTANCE,
					true,
					1,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	CACHE_MEMORY_ALLOCATION_RATIO =
			initDefinition(
					TYPE_SERVER_CACHE_RATIO,
					"cache_memory_allocation_ratio",
					PercentRenderer.INSTANCE,
					true,
					1,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_EXCEPTIONS_PERSEC =
			initDefinition(
					TYPE_DOTNET_CLR_EXCEPTIONS_PERSEC,
					"dot_net_clr_exceptions_persec",
					DecimalRenderer.INSTANCE_2PLACES,
					true,
					2,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_EXCEPTIONS =
		initDefinition(
			TYPE_DOTNET_CLR_EXCEPTIONS,
			"dot_net_clr_exceptions",
			MetricRenderer.DEFAULT,
			true,
			0,
			null,
			null,
			AveragingMerger.INSTANCE, 1.0f);

	/**
	 * Loaded app domains take the latest reading over time instead of a sum or average, so 4 then
	 * 5 gives 5.
	 */
	public final static PredefinedMetricDefinition
	DOTNET_CLR_APPDOMAINS =
			initDefinition(
					TYPE_DOTNET_CLR_APPDOMAINS,
					"dot_net_clr_appdomains",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					LastValueMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_ASSEMBLIES =
			initDefinition(
					TYPE_DOTNET_CLR_ASSEMBLIES,
					"dot_net_clr_assemblies",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					LastValueMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_LOADER_HEAP =
			initDefinition(
					TYPE_DOTNET_CLR_LOADER_HEAP,
					"dot_net_clr_loader_heap",
					BytesRenderer.INSTANCE,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_MEM_BYTES =
			initDefinition(
					TYPE_DOTNET_CLR_MEM_BYTES,
					"dot_net_clr_memory_bytes",
					BytesRenderer.INSTANCE,
					true,
					0,
					Color.GREEN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_MEM_G0_COLLECTIONS =
			initDefinition(
					TYPE_DOTNET_CLR_MEM_G0_COLLECTIONS,
					"dot_net_clr_memory_g0_collections",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.BLACK,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_MEM_G1_COLLECTIONS =
			initDefinition(
					TYPE_DOTNET_CLR_MEM_G1_COLLECTIONS,
					"dot_net_clr_memory_g1_collections",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GRAY,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_MEM_G2_COLLECTIONS =
			initDefinition(
					TYPE_DOTNET_CLR_MEM_G2_COLLECTIONS,
					"dot_net_clr_memory_g2_collections",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.LIGHT_GRAY,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_MEM_PCT_GCTIME =
			initDefinition(
					TYPE_DOTNET_CLR_MEM_PCT_GCTIME,
					"dot_net_clr_memory_pct_gctime",
					PercentRenderer.INSTANCE,
					true,
					0,
					Color.RED,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_LOCK_CONTENTION_RATE =
			initDefinition(
					TYPE_DOTNET_CLR_LOCK_CONTENTION_RATE,
					"dot_net_clr_lock_contention_rate",
					DecimalRenderer.INSTANCE_2PLACES,
					true,
					2,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH =
			initDefinition(
					TYPE_DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH,
					"dot_net_clr_lock_contention_queue_length",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_LOCK_CONTENTIONS =
			initDefinition(
					TYPE_DOTNET_CLR_LOCK_CONTENTIONS,
					"dot_net_clr_lock_contentions",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_THREAD_LOGICAL_COUNT =
			initDefinition(
					TYPE_DOTNET_CLR_THREAD_LOGICAL_COUNT,
					"dot_net_clr_thread_logical_count",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_THREAD_PHYSICAL_COUNT =
			initDefinition(
					TYPE_DOTNET_CLR_THREAD_PHYSICAL_COUNT,
					"dot_net_clr_thread_physical_count",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	DOTNET_CLR_THREAD_RECOGNIZED_COUNT =
			initDefinition(
					TYPE_DOTNET_CLR_THREAD_RECOGNIZED_COUNT,
					"dot_net_clr_thread_recognized_count",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_RESTARTS =
			initDefinition(
					TYPE_ASPDOTNET_APP_RESTARTS,
					"asp_dot_net_app_restarts",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_REQUESTS_REJECTED =
			initDefinition(
					TYPE_ASPDOTNET_REQUESTS_REJECTED,
					"asp_dot_net_requests_rejected",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_REQUESTS_DISCONNECTED =
			initDefinition(
					TYPE_ASPDOTNET_REQUESTS_DISCONNECTED,
					"asp_dot_net_requests_disconnected",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_REQUESTS_CURRENT =
			initDefinition(
					TYPE_ASPDOTNET_REQUESTS_CURRENT,
					"asp_dot_net_requests_current",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GREEN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * Execution time keeps the latest reading over time, whereas ASPDOTNET_REQUEST_WAIT_TIME below
	 * averages its readings.
	 */
	public final static PredefinedMetricDefinition
	ASPDOTNET_REQUEST_EXECUTION_TIME =
			initDefinition(
					TYPE_ASPDOTNET_REQUEST_EXECUTION_TIME,
					"asp_dot_net_request_execution_time",
					DurationRenderer.INSTANCE_SHORT_MILLIS,
					true,
					3,
					Color.YELLOW.darker(),
					null,
					LastValueMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_REQUESTS_QUEUED =
			initDefinition(
					TYPE_ASPDOTNET_REQUESTS_QUEUED,
					"asp_dot_net_requests_queued",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.RED,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_REQUEST_WAIT_TIME =
			initDefinition(
					TYPE_ASPDOTNET_REQUEST_WAIT_TIME,
					"asp_dot_net_request_wait_time",
					DurationRenderer.INSTANCE_SHORT_MILLIS,
				true,
				0,
				Color.YELLOW.darker(),
				null,
				AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_CACHE_TOTAL_ENTRIES =
		initDefinition(
			TYPE_ASPDOTNET_APP_CACHE_TOTAL_ENTRIES,
			"asp_dot_net_app_cache_total_entries",
			MetricRenderer.DEFAULT,
			true,
			0,
			Color.RED,
			null,
			LastValueMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO =
			initDefinition(
					TYPE_ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO,
					"asp_dot_net_cache_total_hit_ratio",
					PercentRenderer.INSTANCE,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_CACHE_TOTAL_HITS =
			initDefinition(
					TYPE_ASPDOTNET_APP_CACHE_TOTAL_HITS,
					"asp_dot_net_cache_total_hits",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_CACHE_TOTAL_MISSES =
			initDefinition(
					TYPE_ASPDOTNET_APP_CACHE_TOTAL_MISSES,
					"asp_dot_net_cache_total_misses",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE =
			initDefinition(
					TYPE_ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE,
					"asp_dot_net_cache_total_turnover_rate",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT =
			initDefinition(
					TYPE_ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT,
					"asp_dot_net_pipeline_instance_count",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_COMPILATIONS_TOTAL =
			initDefinition(
					TYPE_ASPDOTNET_APP_COMPILATIONS_TOTAL,
					"asp_dot_net_compilations_total",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC =
			initDefinition(
					TYPE_ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC,
					"asp_dot_net_unhandled_execution_errors_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_TOTAL_ERROR_RATE =
			initDefinition(
					TYPE_ASPDOTNET_APP_TOTAL_ERRORS_PERSEC,
					"asp_dot_net_total_errors_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_REQUESTS_EXECUTING =
			initDefinition(
					TYPE_ASPDOTNET_APP_REQUESTS_EXECUTING,
					"asp_dot_net_requests_executing",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GREEN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE =
			initDefinition(
					TYPE_ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE,
					"asp_dot_net_requests_in_app_queue",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.CYAN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_REQUESTS_NOT_FOUND =
			initDefinition(
					TYPE_ASPDOTNET_APP_REQUESTS_NOT_FOUND,
					"asp_dot_net_requests_not_found",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.RED,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED =
			initDefinition(
					TYPE_ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED,
					"asp_dot_net_requests_not_authorized",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.ORANGE,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_REQUESTS_TIMED_OUT =
			initDefinition(
					TYPE_ASPDOTNET_APP_REQUESTS_TIMED_OUT,
					"asp_dot_net_requests_timed_out",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.CYAN,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_REQUESTS_SUCCEEDED =
			initDefinition(
					TYPE_ASPDOTNET_APP_REQUESTS_SUCCEEDED,
					"asp_dot_net_requests_succeeded",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.ORANGE,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_REQUESTS_PERSEC =
			initDefinition(
					TYPE_ASPDOTNET_APP_REQUESTS_PERSEC,
					"asp_dot_net_requests_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.RED,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_SESSIONS_ACTIVE =
		initDefinition(
			TYPE_ASPDOTNET_SESSIONS_ACTIVE,
			"asp_dot_net_sessions_active",
			MetricRenderer.DEFAULT,
			true,
			0,
			null,
			null,
			AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_SESSIONS_ABANDONED =
		initDefinition(
			TYPE_ASPDOTNET_SESSIONS_ABANDONED,
			"asp_dot_net_sessions_abandoned",
			MetricRenderer.DEFAULT,
			true,
			0,
			null,
			null,
			SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	ASPDOTNET_APP_SESSIONS_TIMED_OUT =
		initDefinition(
			TYPE_ASPDOTNET_SESSIONS_TIMED_OUT,
			"asp_dot_net_sessions_timed_out",
			MetricRenderer.DEFAULT,
			true,
			0,
			null,
			null,
			SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_FILE_CACHE_ENTRIES =
			initDefinition(
					TYPE_WEBSERVER_FILE_CACHE_ENTRIES,
					"webserver_file_cache_entries",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GRAY,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_FILE_CACHE_HITS_PERCENT =
			initDefinition(
					TYPE_WEBSERVER_FILE_CACHE_HITS_PERCENT,
					"webserver_file_cache_hits_percent",
					PercentRenderer.INSTANCE,
					true,
					0,
					Color.CYAN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_FILE_CACHE_HITS =
			initDefinition(
					TYPE_WEBSERVER_FILE_CACHE_HITS,
					"webserver_file_cache_hits",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GREEN,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_FILE_CACHE_MISSES =
			initDefinition(
					TYPE_WEBSERVER_FILE_CACHE_MISSES,
					"webserver_file_cache_misses",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.RED,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_URI_CACHE_ENTRIES =
			initDefinition(
					TYPE_WEBSERVER_URI_CACHE_ENTRIES,
					"webserver_uri_cache_entries",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GRAY,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_URI_CACHE_HITS_PERCENT =
			initDefinition(
					TYPE_WEBSERVER_URI_CACHE_HITS_PERCENT,
					"webserver_uri_cache_hits_percent",
					PercentRenderer.INSTANCE,
					true,
					0,
					Color.CYAN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_URI_CACHE_HITS =
			initDefinition(
					TYPE_WEBSERVER_URI_CACHE_HITS,
					"webserver_uri_cache_hits",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GREEN,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_URI_CACHE_MISSES =
			initDefinition(
					TYPE_WEBSERVER_URI_CACHE_MISSES,
					"webserver_uri_cache_misses",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.RED,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_KERNEL_URI_CACHE_ENTRIES =
			initDefinition(
					TYPE_WEBSERVER_KERNEL_URI_CACHE_ENTRIES,
					"webserver_kernel_uri_cache_entries",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GRAY,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT =
			initDefinition(
					TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT,
					"webserver_kernel_uri_cache_hits_percent",
					PercentRenderer.INSTANCE,
					true,
					0,
					Color.CYAN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_KERNEL_URI_CACHE_HITS =
			initDefinition(
					TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS,
					"webserver_kernel_uri_cache_hits",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GREEN,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_KERNEL_URI_CACHE_MISSES =
			initDefinition(
					TYPE_WEBSERVER_KERNEL_URI_CACHE_MISSES,
					"webserver_kernel_uri_cache_misses",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.RED,
					null,
					SummationMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_CONNECTIONS_ESTABLISHED =
			initDefinition(
					TYPE_WEBSERVER_CONNECTIONS_ESTABLISHED,
					"webserver_connections_established",
					MetricRenderer.DEFAULT,
					true,
					0,
					Color.GREEN,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_EXTENSION_REQUESTS_PERSEC =
			initDefinition(
					TYPE_WEBSERVER_EXTENSION_REQUESTS_PERSEC,
					"webserver_extension_requests_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.DARK_GRAY,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_PERCENT_PROCESSOR_TIME =
			initDefinition(
					TYPE_WEBSERVER_PERCENT_PROCESSOR_TIME,
					"webserver_percent_processor_time",
					PercentRenderer.INSTANCE,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WINSERVER_HANDLE_COUNT =
			initDefinition(
					TYPE_WINSERVER_HANDLE_COUNT,
					"webserver_windows_handle_count",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_PRIVATE_BYTES =
			initDefinition(
					TYPE_WEBSERVER_PRIVATE_BYTES,
					"webserver_private_bytes",
					BytesRenderer.INSTANCE,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_THREAD_COUNT =
			initDefinition(
					TYPE_WEBSERVER_THREAD_COUNT,
					"webserver_thread_count",
					MetricRenderer.DEFAULT,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_VIRTUAL_BYTES =
			initDefinition(
					TYPE_WEBSERVER_VIRTUAL_BYTES,
					"webserver_virtual_bytes",
					BytesRenderer.INSTANCE,
					true,
					0,
					null,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_METHOD_REQUESTS_PERSEC =
			initDefinition(
					TYPE_WEBSERVER_METHOD_REQUESTS_PERSEC,
					"webserver_method_requests_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.RED,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_CGI_REQUESTS_PERSEC =
			initDefinition(
					TYPE_WEBSERVER_CGI_REQUESTS_PERSEC,
					"webserver_cgi_requests_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.GREEN,
					null,
					null, 1.0f);

	public final static PredefinedMetricDefinition
	WEBSERVER_CONNECTION_ATTEMPTS_PERSEC =
			initDefinition(
					TYPE_WEBSERVER_CONNECTION_ATTEMPTS_PERSEC,
					"webserver_connection_attempts_persec",
					DecimalRenderer.INSTANCE_1PLACE,
					true,
					1,
					Color.RED,
					null,
					AveragingMerger.INSTANCE, 1.0f);

	/**
	 * Shorthand for server-side counters. They are always numeric, have no parallel merger, use a
	 * scale of 1 and get no storage, so they fall back to object storage.
	 */
	private static PredefinedMetricDefinition initServerDefinition(
			int type,
			String id,
			MetricRenderer renderer,
			int default_chart_decimal_places,
			Color color,
			MetricMerger serial_merger)
	{
		return initDefinition( type, id, renderer, true, default_chart_decimal_places, color, null, serial_merger, 1.0f );
	}

	private static PredefinedMetricDefinition initDefinition(int type, String id, MetricRenderer renderer,
	                                                         boolean numeric, int default_chart_decimal_places, Color color, MetricMerger parallel_merger,
	                                                         MetricMerger serial_merger, float scale, MetricStorage storage )
	{
		// Only this overload fills the storage slot. Definitions made through the nine-argument
		// overload or initServerDefinition leave it null, and getStorage then answers
		// ObjectMetricStorage.INSTANCE.
		METRIC_STORAGE[ type ] = storage;
		return initDefinition(type,  id, renderer, numeric, default_chart_decimal_places, color, parallel_merger,
			serial_merger, scale);
	}

	/**
	 * Registers the attributes of a pre-defined metric and creates its definition.
	 * @param type	pre-defined metric type
	 * @param id	unique identifier that maps to the text message keys in properties files
	 * @param renderer	the renderer of the metric's values
	 * @param numeric	flag to indicate whether metric's values are of numeric type
	 * @param default_chart_decimal_places the default number of decimal places shown in charts
	 * @param color the default chart color, or null to use the chart factory's default for the type
	 * @param parallel_merger the merger to be used for merging metric values that are simultaneous in time
	 * @param serial_merger the merger to be used for merging metric values that are not simultaneous in time
	 * @param scale the scale applied to the metric's value(s)
	 * @return PredefinedMetricDefinition
	 */
	private static PredefinedMetricDefinition initDefinition(int type, String id, MetricRenderer renderer,
															 boolean numeric, int default_chart_decimal_places, Color color, MetricMerger parallel_merger,
															 MetricMerger serial_merger, float scale)
	{

		METRIC_ID[ type ] = id;

		METRIC_RENDERER[ type ] = renderer;

		METRIC_NUMERIC[ type ] = numeric;

		METRIC_DECIMAL_PLACES[ type ] = default_chart_decimal_places;

		if (color == null)
		{
			// LinkageError is caught so that a classpath without the chart classes leaves the
			// color null. Without the catch, class initialization would fail, and with it every
			// predefined metric.
			try
			{
				color = WpiChartFactory.getDefaultColor(type);
			}
			catch(LinkageError err)
			{
				// This is only logged; registration continues and stores a null color for the
				// type.
				Debug.log.out("PredefinedmetricDefinition.initDefinition() - error in classpath", err);
			}
		}
		METRIC_COLOR[ type ] = color;

		// The scale is applied to the metric's values. Bandwidth metrics register 8 when
		// byte-to-bit conversion is enabled, so 1,250 bytes/s shows as 10,000. The failure and
		// error rates register 100, so a ratio of 0.025 becomes 2.5.
		METRIC_SCALE[ type ] = scale;

		// The registrations pair mergers by kind of value. For totals such as TOTAL_USERS,
		// TOTAL_ERRORS and TOTAL_PAGES_FAILED, simultaneous values are summed and values over time
		// keep the last one. Two sources at 100 and 150 give 250, while 100 then 150 over time
		// gives 150. Rates such as HITS_SEC sum in parallel and average serially: 10 and 15 give
		// 25, while 10 then 20 give 15.
		PARALLEL_MERGER[ type ] = parallel_merger;
		SERIAL_MERGER[ type ] = serial_merger;

		// uses the id to localize the name and description
		{
			// The key is "PredefinedMetricDefinition." + id + ".name", so id "hits" reads
			// "PredefinedMetricDefinition.hits.name". The id is part of every text key of the
			// metric. Renaming it without renaming the matching keys loses the text, and each id
			// must be kept exactly as spelled in those keys, including "attemtps".
			METRIC_NAME[ type ] =
					TextFactory.getText(
							"PredefinedMetricDefinition." + id +
							".name" );
		}
		{
			METRIC_DESC[ type ] =
					TextFactory.getText(
							"PredefinedMetricDefinition." + id +
							".desc" );
		}
		{
			// For id "cpu" the key checked is "PredefinedMetricDefinition.cpu.export_name". This
			// must run after METRIC_NAME is filled, because the fallback reads the name just
			// stored.
			String export_name_key =
				"PredefinedMetricDefinition." + id +
				".export_name";
			// falls back to the display name when no export name is defined
			METRIC_EXPORT_NAME[ type ] =
				TextFactory.isTextExists(export_name_key)?
				TextFactory.getText(
					export_name_key ) : METRIC_NAME[ type ]
			;
		}

		// The tables are written before this constructor runs its range check. An id outside the
		// range therefore already fails at the first array write with
		// ArrayIndexOutOfBoundsException, and the IllegalArgumentException below is only reached
		// when the constructor is called directly.
		return new PredefinedMetricDefinition( type );
	}



	/**
	 * These lists copy the field references at class initialization, so every definition they name
	 * must be declared above them. A definition moved below would appear as null in the array.
	 */
	public static final PredefinedMetricDefinition[] REPORT_SUMMARY_METRICS =
			new PredefinedMetricDefinition[] { ELAPSED_TIME, TOTAL_USERS,
					PAGES_PER_SEC, TOTAL_ERRORS, PAGE_FAILURE_RATE, HITS_SEC,
					BANDWIDTH_OUT,
					MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR,
					BUSY_PAGE_USERS,
					PAGE_AVERAGE_WAIT_TIME };

	/**
	 * This is the same as REPORT_SUMMARY_METRICS, except that USER_LEVEL takes the place of
	 * ELAPSED_TIME and TOTAL_USERS.
	 */
	public static final PredefinedMetricDefinition[] REPORT_SUMMARY_USERLEVEL_METRICS =
		new PredefinedMetricDefinition[] { USER_LEVEL,
			PAGES_PER_SEC, TOTAL_ERRORS, PAGE_FAILURE_RATE, HITS_SEC,
			BANDWIDTH_OUT,
			MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR,
			BUSY_PAGE_USERS,
			PAGE_AVERAGE_WAIT_TIME };

	public static final PredefinedMetricDefinition[] DEFAULT_SUMMARY_METRICS =
			new PredefinedMetricDefinition[] { ELAPSED_TIME, TOTAL_USERS,
					HITS,
					HITS_SEC,
					TOTAL_ERRORS,
					ERRORS,
					ERROR_RATE,
					PAGES_COMPLETED,
					PAGES_SUCCEEDED,
					PAGES_FAILED,
					PAGE_FAILURE_RATE,
					TOTAL_PAGES_FAILED,
					PAGES_PER_SEC,
					MIN_PAGE_DUR,
					AVG_PAGE_DUR,
					MAX_PAGE_DUR,
					PAGE_DURATION_STANDARD_DEVIATION,
					BUSY_PAGE_USERS,
					PAGE_AVERAGE_WAIT_TIME,
					PAGE_DURATION_DETAIL,
					BANDWIDTH_OUT,
					BANDWIDTH_IN,
					BROWSER_ENGINE_BYTES_RX_PERSEC,
					BROWSER_ENGINE_BYTES_TX_PERSEC,
					TRANSACTIONS_ABANDONED,
					CAN_ATTEMPTS,
					AVG_CAN_DUR
			};

	/**
	 * Unlike the other report lists this is typed MetricDefinition[], and it is the only list that
	 * includes CASES_PER_MIN.
	 */
	public static final MetricDefinition[] PRE34_SUMMARY_METRICS =
			new MetricDefinition[] { ELAPSED_TIME, TOTAL_USERS, HITS_SEC,
					TOTAL_ERRORS, BANDWIDTH_OUT, CASES_PER_MIN };

	public static final PredefinedMetricDefinition[] DEFAULT_PROFILE_ENTRY_METRICS =
			new PredefinedMetricDefinition[] {
					ELAPSED_TIME, USERS, REPEATS, ERRORS,
					COMPLETIONS,
					SUCCESSES,
					FAILURES,
					FAILURE_RATE,
					TOTAL_COMPLETIONS,
					AVG_SPEED,
					SIZE_AVG, SIZE_TOTAL,
					MIN_DUR, AVG_DUR, MAX_DUR,
					DURATION_STANDARD_DEVIATION,
					BUSY_USERS,
					RESOURCE_AVERAGE_WAIT_TIME,
					PAGE_DURATION_DETAIL,
					CAN_ATTEMPTS,
					AVG_CAN_DUR
			};

	public static final PredefinedMetricDefinition[] DEFAULT_PAGE_METRICS =
			new PredefinedMetricDefinition[] {
					ELAPSED_TIME,
					REPEATS, ERRORS,
					COMPLETIONS,
					SUCCESSES,
					FAILURES,
					FAILURE_RATE,
					TOTAL_COMPLETIONS,
					AVG_SPEED,
					SIZE_AVG,
					SIZE_TOTAL,
					MIN_DUR,
					AVG_DUR,
					MAX_DUR,
					DURATION_STANDARD_DEVIATION,
					BUSY_USERS,
					RESOURCE_AVERAGE_WAIT_TIME,
					PAGE_DURATION_DETAIL
			};

	public static final PredefinedMetricDefinition[] REPORT_PAGE_METRICS =
			new PredefinedMetricDefinition[] { ELAPSED_TIME, REPEATS, ERRORS,
					SUCCESSES,
					FAILURES,
					FAILURE_RATE,
					AVG_SPEED,
					SIZE_AVG,
					MIN_DUR,
					AVG_DUR,
					MAX_DUR,
					BUSY_USERS,
					RESOURCE_AVERAGE_WAIT_TIME,
					DURATION_STANDARD_DEVIATION
			};


	/**
	 * This is the same as REPORT_PAGE_METRICS, with USER_LEVEL in place of ELAPSED_TIME.
	 */
	public static final PredefinedMetricDefinition[] REPORT_PAGE_USERCAP_METRICS =
			new PredefinedMetricDefinition[] { USER_LEVEL, REPEATS, ERRORS,
					SUCCESSES,
					FAILURES,
					FAILURE_RATE,
					AVG_SPEED,
					SIZE_AVG,
					MIN_DUR,
					AVG_DUR,
					MAX_DUR,
					BUSY_USERS,
					RESOURCE_AVERAGE_WAIT_TIME,
					DURATION_STANDARD_DEVIATION
			};

	public static final PredefinedMetricDefinition[] DEFAULT_TXN_METRICS =
			new PredefinedMetricDefinition[] { ELAPSED_TIME, REPEATS, ERRORS,
					COMPLETIONS,
					SUCCESSES,
					FAILURES,
					FAILURE_RATE,
					TOTAL_COMPLETIONS,
					AVG_SPEED,
					SIZE_TOTAL,
					MIN_DUR, AVG_DUR, MAX_DUR,
					DURATION_STANDARD_DEVIATION,
					BUSY_USERS,
					RESOURCE_AVERAGE_WAIT_TIME,
					MIN_TTFB,
					AVG_TTFB,
					MAX_TTFB,
					TTFB_STANDARD_DEVIATION,
					CAN_ATTEMPTS,
					AVG_CAN_DUR
			};

	public static final PredefinedMetricDefinition[] REPORT_TXN_METRICS =
			new PredefinedMetricDefinition[] { ELAPSED_TIME, REPEATS, ERRORS,
					SUCCESSES,
					FAILURES,
					FAILURE_RATE,
					SIZE_AVG,
					AVG_SPEED,
					MIN_DUR,
					AVG_DUR,
					MAX_DUR,
					BUSY_USERS,
					RESOURCE_AVERAGE_WAIT_TIME
			};


	/**
	 * This is the same as REPORT_TXN_METRICS, with USER_LEVEL in place of ELAPSED_TIME and without
	 * REPEATS and ERRORS.
	 */
	public static final PredefinedMetricDefinition[] REPORT_TXN_USERCAP_METRICS =
			new PredefinedMetricDefinition[] { USER_LEVEL, SUCCESSES,
				FAILURES,
				FAILURE_RATE,
				SIZE_AVG,
				AVG_SPEED,
				MIN_DUR,
				AVG_DUR,
				MAX_DUR,
				BUSY_USERS,
				RESOURCE_AVERAGE_WAIT_TIME
			};

	public static final MetricDefinition[]	SERVER_SUMMARY_METRICS =
			new MetricDefinition[]	{
					CPU_PCT,
					MEMORY_PCT,
					DISK_PCT_IOTIME,
					NETWORK_BYTES_TX_PERSEC,
			};

	public static final MetricDefinition[]	SERVER_PROCESSOR_METRICS =
			new MetricDefinition[]	{
					CPU_PCT,
					CPU_CONTEXT_SWITCHES_PERSEC,
					CPU_PROCESS_QUEUE_LENGTH,
			};

	public static final MetricDefinition[]	SERVER_MEMORY_METRICS =
			new MetricDefinition[]	{
					MEMORY_PCT,
					MEMORY_PAGE_READS_PERSEC,
					MEMORY_PAGE_WRITES_PERSEC,
			};

	public static final MetricDefinition[]	SERVER_DISK_METRICS =
			new MetricDefinition[]	{
					DISK_PCT_IOTIME,
					DISK_AVG_SERVICE_TIME,
					DISK_QUEUE_LENGTH,
					DISK_READS_PERSEC,
					DISK_WRITES_PERSEC,
			};

	public static final MetricDefinition[] SERVER_BANDWIDTH_METRICS =
			new MetricDefinition[] {
					NETWORK_BYTES_RX_PERSEC,
					NETWORK_BYTES_TX_PERSEC,
					NETWORK_PACKETS_RX_PERSEC,
					NETWORK_PACKETS_TX_PERSEC,
			};
	public static final MetricDefinition[] SERVER_CONNECTION_METRICS =
			new MetricDefinition[] {
					TCP_CONNECTIONS_ESTABLISHED,
					TCP_CONNECTION_FAILURES,
			};
	public static final MetricDefinition[] SERVER_NETWORK_ERROR_METRICS =
			new MetricDefinition[] {
					NETWORK_RX_ERRORS,
					NETWORK_TX_ERRORS,
					NETWORK_OUTGOING_COLLISIONS,
					TCP_SEGMENTS_RETRANSMITTED_PERSEC,
			};
	public static final MetricDefinition[] CLR_MEMORY_USAGE_METRICS =
			new MetricDefinition[] {
					DOTNET_CLR_MEM_BYTES,
					DOTNET_CLR_LOADER_HEAP,
			};

	public static final MetricDefinition[] CLR_MEMORY_GC_METRICS =
			new MetricDefinition[] {
					DOTNET_CLR_MEM_G0_COLLECTIONS,
					DOTNET_CLR_MEM_G1_COLLECTIONS,
					DOTNET_CLR_MEM_G2_COLLECTIONS,
					DOTNET_CLR_MEM_PCT_GCTIME,
			};

	public static final MetricDefinition[] CLR_GC_COLLECTION_METRICS =
			new MetricDefinition[] {
					DOTNET_CLR_MEM_G0_COLLECTIONS,
					DOTNET_CLR_MEM_G1_COLLECTIONS,
					DOTNET_CLR_MEM_G2_COLLECTIONS,
			};

	public static final MetricDefinition[] CLR_LOADING_METRICS =
			new MetricDefinition[] {
					DOTNET_CLR_APPDOMAINS,
					DOTNET_CLR_ASSEMBLIES,
					ASPDOTNET_APP_RESTARTS,
			};

	public static final MetricDefinition[] CLR_ERROR_METRICS =
			new MetricDefinition[] {
					DOTNET_CLR_EXCEPTIONS_PERSEC,
					DOTNET_CLR_EXCEPTIONS,
			};

	public static final MetricDefinition[] CLR_LOCK_METRICS =
			new MetricDefinition[] {
					DOTNET_CLR_LOCK_CONTENTION_RATE,
					DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH,
					DOTNET_CLR_LOCK_CONTENTIONS,
			};

	public static final MetricDefinition[] CLR_THREAD_METRICS =
			new MetricDefinition[] {
					DOTNET_CLR_THREAD_LOGICAL_COUNT,
					DOTNET_CLR_THREAD_PHYSICAL_COUNT,
					DOTNET_CLR_THREAD_RECOGNIZED_COUNT,
			};

	public static final MetricDefinition[] ASP_REQ_METRICS =
			new MetricDefinition[] {
					ASPDOTNET_APP_REQUESTS_PERSEC,
					ASPDOTNET_REQUEST_EXECUTION_TIME,
					ASPDOTNET_REQUESTS_CURRENT,
			};

	public static final MetricDefinition[] ASP_QUEUE_METRICS =
			new MetricDefinition[] {
					ASPDOTNET_REQUESTS_QUEUED,
					ASPDOTNET_REQUEST_WAIT_TIME,
			};

	public static final MetricDefinition[] ASP_CACHE_METRICS =
			new MetricDefinition[] {
					ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO,
					ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE,
					ASPDOTNET_APP_CACHE_TOTAL_ENTRIES,
			};

	public static final MetricDefinition[] ASP_ERROR_METRICS =
			new MetricDefinition[] {
					ASPDOTNET_REQUESTS_REJECTED,
					ASPDOTNET_REQUESTS_DISCONNECTED,
			};

	public static final MetricDefinition[] ASP_APP_REQ_METRICS =
			new MetricDefinition[] {
					ASPDOTNET_APP_REQUESTS_EXECUTING,
					ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE,
					ASPDOTNET_APP_REQUESTS_SUCCEEDED,
			};

	public static final MetricDefinition[] ASP_APP_REQ_FAIL_METRICS =
			new MetricDefinition[] {
					ASPDOTNET_APP_REQUESTS_TIMED_OUT,
					ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED,
					ASPDOTNET_APP_REQUESTS_NOT_FOUND,
			};

	public static final MetricDefinition[] ASP_APP_ERROR_METRICS =
			new MetricDefinition[] {
					ASPDOTNET_APP_TOTAL_ERROR_RATE,
					ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC,
			};

	public static final MetricDefinition[] ASP_APPLICATION_METRICS =
			new MetricDefinition[] {
					ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT,
					ASPDOTNET_APP_COMPILATIONS_TOTAL,
			};

	public static final MetricDefinition[] ASP_SESSION_METRICS =
		new MetricDefinition[] {
			ASPDOTNET_APP_SESSIONS_ACTIVE,
			ASPDOTNET_APP_SESSIONS_TIMED_OUT,
			ASPDOTNET_APP_SESSIONS_ABANDONED,
		};

	public static final MetricDefinition[] IIS_SUMMARY_METRICS =
			new MetricDefinition[] {
					WEBSERVER_PERCENT_PROCESSOR_TIME,
					WEBSERVER_PRIVATE_BYTES,
			};

	public static final MetricDefinition[] IIS_PROCESSOR_METRICS =
			new MetricDefinition[] {
					WEBSERVER_PERCENT_PROCESSOR_TIME,
					WEBSERVER_THREAD_COUNT,
			};

	public static final MetricDefinition[] IIS_MEMORY_METRICS =
			new MetricDefinition[] {
					WEBSERVER_PRIVATE_BYTES,
					WEBSERVER_VIRTUAL_BYTES,
					WINSERVER_HANDLE_COUNT,
			};

	public static final MetricDefinition[] IIS_CONNECTION_METRICS =
			new MetricDefinition[] {
					WEBSERVER_CONNECTIONS_ESTABLISHED,
					WEBSERVER_CONNECTION_ATTEMPTS_PERSEC,
			};

	public static final MetricDefinition[] IIS_REQUEST_METRICS =
			new MetricDefinition[] {
					WEBSERVER_METHOD_REQUESTS_PERSEC,
					WEBSERVER_CGI_REQUESTS_PERSEC,
					WEBSERVER_EXTENSION_REQUESTS_PERSEC,
			};

	public static final PredefinedMetricDefinition[]
	BASE_ENGINE_METRICS =
			new PredefinedMetricDefinition[]
					{
							ELAPSED_TIME,
							CPU_PCT,
							VM_MEMORY_PCT,
							MEMORY_PCT,
							DISK_PCT_IOTIME,
							ENGINE_USERS,
							ENGINE_TOTAL_CAP,
							ENGINE_BANDWIDTH_IN,
							ENGINE_BANDWIDTH_OUT
					};

	/**
	 * Duration title in seconds.
	 */
	public static final String	GENERAL_DURATION_TITLE_IN_SECONDS =
			TextFactory.getText("Duration_(min:sec)", new Object[] { Duration.Unit.SECONDS.abbreviatedString() });

	/**
	 * Keep this value unchanged. A different one makes previously serialized instances fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 3897376115953149991L;
}
