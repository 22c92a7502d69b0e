/*
 * Computes host memory use as a percentage from the JVM's OperatingSystemMXBean, reaching the
 * com.sun.management methods by reflection so the code does not need that API at compile time. The
 * constructor looks up the class and both methods and fails if any is absent. On each call, a bean
 * of another type, or any failure while invoking the methods, falls back to the superclass
 * estimate.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

class OsBeanMemoryEstimator extends OsMemoryEstimator {
    private final Class<?> _bean_class;
    private final Method _total_memory;
    private final Method _free_memory;

    /**
     * Throws ClassNotFoundException or NoSuchMethodException when the running JVM lacks the
     * extended bean, so an instance exists only when both methods were found.
     */
    public OsBeanMemoryEstimator() throws ClassNotFoundException, NoSuchMethodException {
        _bean_class = Class.forName("com.sun.management.OperatingSystemMXBean");
        _total_memory = _bean_class.getMethod("getTotalPhysicalMemorySize");
        _free_memory = _bean_class.getMethod("getFreePhysicalMemorySize");
    }

    @Override
    public int getHostMemoryUsage() throws Exception {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();

        if (_bean_class.isInstance(bean)) {
            try {
                Number total = (Number)_total_memory.invoke(bean);
                Number free = (Number)_free_memory.invoke(bean);

                // For example, a total of 8e9 bytes with 2e9 free gives 100 - 25 = 75 percent in
                // use; float precision is enough because only a whole percentage is kept.
                int usage = 100 - (int)(100.0f * free.floatValue() / total.floatValue());

                // Logging follows LocalPlaybackEngine's metrics flag, and the message names that
                // class.
                if (LocalPlaybackEngine._debug_metrics) {
                    Debug.log.out("LocalPlaybackEngine.getOsMemoryUtilization() - " +
                            usage + "% memory in use (free=" + free + ", total=" + total + ")");
                }

                return usage;
            } catch (Exception e) {
                // Fall through.
            }
        }

        return super.getHostMemoryUsage();
    }
}
