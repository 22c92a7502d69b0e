/*
 * Ties one metric to a Windows source, a Unix source and an optional HTTP key, so a single
 * descriptor can build the right counter for whichever monitor implementation is in use. The
 * constructor checks that both platform descriptors measure the same metric and builds the base
 * descriptor from the Unix metric type. The overrides then dispatch on the monitor's class to pick
 * a source. The static instances are the package's platform-neutral counters; only processor and
 * memory utilization also have an HTTP key.
 */
package com.dalvinia.monitoring;

import com.dalvinia.monitoring.http.HttpMonitorImp;
import com.dalvinia.monitoring.http.HttpPerformanceCounter;
import com.dalvinia.monitoring.unix.LinuxPerformanceMonitorImp;
import com.dalvinia.monitoring.unix.PredefinedUnixCounterDescriptor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.monitoring.windows.WindowsMonitorImp;
import com.dalvinia.util.Utils;

import java.util.List;

class GenericCounterDescriptor extends PredefinedCounterDescriptor implements CounterDescriptor {

    /**
     * Both descriptors are dereferenced here, so neither may be null at construction. The base
     * gets the Unix metric type and Utils.max of the two preferred sample types. A metric mismatch
     * throws IllegalArgumentException. Because the constructor is private and only the static
     * fields call it, such a failure surfaces when the class is first initialized.
     */
    private GenericCounterDescriptor(String httpkey, CounterDescriptor winctr, PredefinedCounterDescriptor nixctr) {
        super(nixctr._predefined_metric_type, Utils.max(winctr.getPreferredDataSampleType(), nixctr.getPreferredDataSampleType()));
        if(!winctr.getMetricDefinition().equals(nixctr._predefined_metric_type)) {
            throw new IllegalArgumentException(winctr.getMetricDefinition() + " != " + nixctr._predefined_metric_type);
        }
        _http_key = httpkey;
        _windows_descriptor = winctr;
        _unix_descriptor = nixctr;
    }

    @Override
    public List<String> getWindowsPaths(SystemPerformanceMonitorImp imp) throws PerformanceMonitorException {
        // Uses the base behaviour for a non-Windows monitor, or when the Windows descriptor is
        // null, as on an instance restored by Java serialization.
        if((imp instanceof WindowsMonitorImp) && (_windows_descriptor != null)) {
            return _windows_descriptor.getWindowsPaths(imp);
        }
        return super.getWindowsPaths(imp);
    }

    @Override
    public String getHttpKey() {
        return _http_key;
    }

    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {        
        DataCounter counter = null;
        // Checks run in order: Windows, then HTTP, then Linux, and the first match decides.
        // Returns null when nothing matches, for example an HttpMonitorImp asked for
        // G_CONTEXT_SWITCHES_PERSEC, whose HTTP key is null, or a monitor of any other type.
        if((monitor instanceof WindowsMonitorImp) && (_windows_descriptor != null)) {            
            counter = _windows_descriptor.createPreferredCounterFor(monitor);
        }
        else if((monitor instanceof HttpMonitorImp) && (getHttpKey() != null)) {
            // The HTTP counter is built from this whole descriptor, not from a key string.
            counter = new HttpPerformanceCounter((HttpMonitorImp)monitor, this);
        }
        else if((monitor instanceof LinuxPerformanceMonitorImp) && (_unix_descriptor != null)) {
            counter = _unix_descriptor.createPreferredCounterFor(monitor);
        }
        return counter;
    }

    /**
     * Transient fields are not written by Java serialization and come back null when an instance
     * is restored, hence the null checks in the overrides.
     */
    private final transient CounterDescriptor _windows_descriptor;
    private final transient PredefinedCounterDescriptor _unix_descriptor;
    private final transient String _http_key;

    private static final long serialVersionUID = 914108904145615541L;

    /**
     * Wraps two Windows processor descriptors in a RedundantCounterDescriptor. Its metric
     * definition must still equal the Unix descriptor's metric type, or class initialization
     * fails.
     */
    static final GenericCounterDescriptor G_PROCESSOR_UTILIZATION = new GenericCounterDescriptor("CPU%", new RedundantCounterDescriptor(PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH, PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_LOCAL), PredefinedUnixCounterDescriptor.U_PROCESSOR_UTILIZATION);
    /**
     * A null HTTP key means createPreferredCounterFor returns null for an HttpMonitorImp. This
     * applies to every constant below except G_MEMORY_UTILIZATION.
     */
    static final GenericCounterDescriptor G_CONTEXT_SWITCHES_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_CONTEXT_SWITCHES_PERSEC, PredefinedUnixCounterDescriptor.U_CONTEXT_SWITCHES_PERSEC);
    static final GenericCounterDescriptor G_THREAD_QUEUE_LENGTH = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_THREAD_QUEUE_LENGTH, PredefinedUnixCounterDescriptor.U_THREAD_QUEUE_LENGTH);
    /**
     * One of the two constants with an HTTP key, so an HttpMonitorImp gets an
     * HttpPerformanceCounter for it.
     */
    static final GenericCounterDescriptor G_MEMORY_UTILIZATION = new GenericCounterDescriptor("memory%", PredefinedWindowsCounterDescriptor.W_MEMORY_UTILIZATION, PredefinedUnixCounterDescriptor.U_MEMORY_UTILIZATION);
    static final GenericCounterDescriptor G_IO_TIME_UTILIZED = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED, PredefinedUnixCounterDescriptor.U_IO_TIME_UTILIZED);
    static final GenericCounterDescriptor G_DSK_SERVICE_TIME = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_DSK_SERVICE_TIME, PredefinedUnixCounterDescriptor.U_DSK_SERVICE_TIME);
    static final GenericCounterDescriptor G_DSK_QUEUE_LENGTH = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_DSK_QUEUE_LENGTH, PredefinedUnixCounterDescriptor.U_DSK_QUEUE_LENGTH);
    static final GenericCounterDescriptor G_DSK_READS_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_DSK_READS_PERSEC, PredefinedUnixCounterDescriptor.U_DSK_READS_PERSEC);
    static final GenericCounterDescriptor G_DSK_WRITES_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_DSK_WRITES_PERSEC, PredefinedUnixCounterDescriptor.U_DSK_WRITES_PERSEC);
    static final GenericCounterDescriptor G_NET_PACK_RX_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_PACK_RX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_PACK_RX_PERSEC);
    static final GenericCounterDescriptor G_NET_PACK_TX_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_PACK_TX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_PACK_TX_PERSEC);
    /**
     * Each constant pairs the Windows and Unix descriptors with the same name suffix. The
     * constructor enforces that they share a metric type.
     */
    static final GenericCounterDescriptor G_NET_BYTES_RX_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_BYTES_RX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_BYTES_RX_PERSEC);
    static final GenericCounterDescriptor G_NET_BYTES_TX_PERSEC = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_BYTES_TX_PERSEC, PredefinedUnixCounterDescriptor.U_NET_BYTES_TX_PERSEC);
    static final GenericCounterDescriptor G_NET_RX_ERRORS = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_RX_ERRORS, PredefinedUnixCounterDescriptor.U_NET_RX_ERRORS);
    static final GenericCounterDescriptor G_NET_TX_ERRORS = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_NET_TX_ERRORS, PredefinedUnixCounterDescriptor.U_NET_TX_ERRORS);
    /**
     * The TCP constants follow the same pattern: no HTTP key, and a null counter on HTTP monitors.
     */
    static final GenericCounterDescriptor G_TCP_CONNECTIONS_ESTAB = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_ESTAB, PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_ESTAB);
    static final GenericCounterDescriptor G_TCP_CONNECTIONS_FAILED = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_FAILED, PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_FAILED);
    static final GenericCounterDescriptor G_TCP_SEGMENTS_RETRANSMITTED = new GenericCounterDescriptor(null, PredefinedWindowsCounterDescriptor.W_TCP_SEGMENTS_RETRANSMITTED, PredefinedUnixCounterDescriptor.U_TCP_SEGMENTS_RETRANSMITTED);
}
