/*
 * Runs commands on every engine monitor of the playback manager in parallel and drives the test
 * lifecycle across them. doToEachEngine is the core: under the playback manager lock it submits
 * one task per engine to a single static thread pool, waits for each EngineCallResult, then passes
 * the results to a ReduceAction that usually kills the engines that failed. prepareEngines
 * validates engines and disables failures, callibrateThreadPool sizes the pool from ping times,
 * and start launches one TestDataCollector per engine. stop sends stop to every engine, stops the
 * collector threads, then deactivate pushes an idle configuration and shrinks the pool. Most
 * public operations first check that the playback manager still has this instance as its current
 * test manager.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.distributions.EngineIndex;
import com.aldelix.trainer.server.distributions.TestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.threads.GroupParkPoint;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadGroupController;
import com.dalvinia.vm.OOMMonitor;

import java.rmi.ConnectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * As a Finishable, finish is routed to stop, so a generic shutdown gets the same engine stop and
 * deactivate sequence.
 */
public final class EngineTestManager implements Finishable {
    
    /**
     * The pool is static, so constructing a new manager also drops the shared pool back to the
     * minimum size for every other instance.
     */
    EngineTestManager(final EnginePlaybackManager playbackManager, final String name) {
        _playback_manager = playbackManager;
        _test_name = name;
        _thread_controller = new ThreadGroupController(_playback_manager._threads, "Engine Test data collectors");
        resetThreadPool();
    }
    
    /**
     * Callers often check both before and again inside the playback manager lock, because the
     * active test manager can change while they wait for the lock.
     */
    private void validateActiveManager() {
        if (_playback_manager.getTestManager()!=this) throw new IllegalStateException("Playback manager configured for different test");
    }
    
    public EnginePlaybackManager getPlaybackManager() {
        return _playback_manager;
    }
    
    /**
     * Pings all engines in parallel and turns the summed round-trip time into a pool size of
     * min(min(engine count, MAX), max(MIN, whole seconds)). For example, with 10 engines at 0.3 s
     * each the sum is 3 s, and with MIN=2 and MAX=8 the size is min(8, max(2,3)) = 3. With fewer
     * engines than MIN the size can fall below MIN, and a result of 0 is raised to 1 by
     * adjustThreadPoolSize.
     */
    public void callibrateThreadPool() {
        // Index 0 sums nanoseconds and index 1 counts the engines pinged; an array lets the
        // anonymous action change the values, and access is synchronized because actions run
        // concurrently on pool threads.
        final long[] total_ping = new long[2];
        PerEngineAction pre_start_action = new PerEngineAction() {
            public void call(final EngineCallResult result) {
                EngineMonitor next = result._engine_monitor;
                long n = next.ping();
                synchronized (total_ping) {
                    // Each ping is capped at one second, so one slow engine cannot inflate the
                    // size alone; a failed ping returns -1 and subtracts one nanosecond.
                    total_ping[0] += Math.min(1000000000L, n);
                    ++total_ping[1];
                }
            }
        };
        doToEachEngine(pre_start_action, null);
        
        // Integer division keeps only whole seconds, so a total below one second becomes 0 and MIN
        // takes over.
        total_ping[0] = (total_ping[0]/1000000000L);
        total_ping[0] = Math.min(Math.min(total_ping[1], MAX_PARALLELISM), Math.max(MIN_PARALLELISM, total_ping[0]));
        Debug.log.out("Configuring engine command thread pool with size: " + total_ping[0]);
        int targetSize = (int)total_ping[0];
        adjustThreadPoolSize(targetSize);
        // Core threads are kept alive for the test and created up front, so the first command does
        // not pay for thread creation; an OutOfMemoryError is reported to the monitor and then
        // rethrown.
        EXECUTOR_SERVICE.allowCoreThreadTimeOut(false);
        try {
            EXECUTOR_SERVICE.prestartAllCoreThreads();
        } catch (OutOfMemoryError e) {
            OOMMonitor.notifyOOM(e);
            throw e;
        }
    }
    
    /**
     * Creates and starts every collector while holding the playback manager lock, then waits
     * outside the lock for each startup task. An engine whose startup fails is killed with
     * "start_failure". An interrupt stops the waiting and leaves the remaining collectors
     * unchecked.
     */
    public void start() {
        validateActiveManager();
        
        // Collector threads are non-daemon and belong to this manager's thread group, so
        // _thread_controller can stop them in stop; priority 4 is just below the normal priority
        // of 5.
        SimpleThreadFactory factory = new SimpleThreadFactory();
        factory.setDaemon(Boolean.FALSE);
        factory.setThreadGroup(_thread_controller._threads);
        factory.setPriority(4);
        // Releases any live collectors parked by prepareMonitorForTestChange.
        _sample_park.releaseAll();
        
        Collection<TestDataCollector> collectors;
        synchronized (_playback_manager) {
            List<EngineMonitor> engines = _playback_manager.getEngineList();
            collectors = new ArrayList<TestDataCollector>(engines.size());
            for (EngineMonitor monitor : engines) {
                TestDataCollector collector = new TestDataCollector(monitor, this, factory);
                collectors.add(collector);
                collector.start();
            }
        }
        
        // All collectors are started before any is awaited, so the engines start up concurrently.
        for (TestDataCollector collector : collectors) {
            try {
                collector._startup_task.get();
            } catch (InterruptedException ie) {
                Debug.log.out("EngineTestManager.start() received interrupt during startup", ie);
                break;
            } catch (ExecutionException ex) {
                _playback_manager.kill(collector._monitor,ex,"start_failure", _test_name, System.currentTimeMillis());
            }
        }
    }
    
    /**
     * Sends each engine an idle test configuration built from the active live service's test and
     * the monitor's current definitions, and kills any engine that fails with "stop_failure". The
     * pool is then reset and the playback manager is told this manager is no longer active.
     */
    private void deactivate() {
        final PerEngineAction deactivate_action = new PerEngineAction() {
            public void call(final EngineCallResult result) {
                try {
                    EngineMonitor monitor = result._engine_monitor;
                    
                    iPlaybackEngine engine = monitor.getEngine();
                    PreparedObjectSerializer<EngineConfigurationData> config = new TestConfigurationTransferrer(EngineConfigurationData.createIdleTestConfigurationData(
                            LiveMetricService.getActiveInstance().getTest(), monitor.getActiveEngineDefinitions()));
                    try {
                        engine.setTestConfiguration(config);
                    } finally {
                        // The temporary files of the serializer are removed even when the remote
                        // call throws.
                        config.cleanupTemporaryFiles();
                    }
                    // Drops the cached proxy so the next getEngine reconnects.
                    monitor.resetLiveEngineReference();
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };
        
        _playback_manager.switchToConfigurableData();
        doToEachEngine(deactivate_action, new KillEngineOnAnyException("stop_failure"));
        resetThreadPool();
        _playback_manager.deactivateTestManager(this);
    }
    
    /**
     * Lets idle core threads time out after the 15 second keep-alive, unlike the pinned threads
     * set up by callibrateThreadPool.
     */
    private void resetThreadPool() {
        adjustThreadPoolSize(Math.max(1, MIN_PARALLELISM));
        EXECUTOR_SERVICE.allowCoreThreadTimeOut(true);
    }
    
    public boolean finish(final long time, final TimeUnit unit) throws InterruptedException {
        return stop(unit.toMillis(time));
    }
    
    /**
     * The time spent sending stop is subtracted from the collector wait, with a floor of 10 ms; a
     * 5000 ms timeout with stops taking 1200 ms leaves 3800 ms, while stops taking 6000 ms leave
     * 10 ms. Returns the thread controller's stop result after deactivating and pinning the pool
     * to one thread.
     */
    public boolean stop(final long timeout_ms) throws InterruptedException {
        long sendstop = System.currentTimeMillis();
        validateActiveManager();
        _sample_park.releaseAll();
        
        final PerEngineAction stop_action = new PerEngineAction() {
            public void call(final EngineCallResult result) {
                try {
                    result._engine_monitor.getEngine().stop();
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };
        
        synchronized(_playback_manager) {
            validateActiveManager();
            //Send stop to all engines; any engine that fails is killed.
            doToEachEngine(stop_action, new KillEngineOnAnyException("stop_failure"));
        }
        
        //Stop the local collector threads, waiting at most for the remaining timeout.
        boolean result =  _thread_controller.stop(Math.max(10L, timeout_ms - (System.currentTimeMillis() - sendstop)));
        deactivate();
        // Core is lowered before maximum so core never exceeds maximum during the change.
        EXECUTOR_SERVICE.setCorePoolSize(1);
        EXECUTOR_SERVICE.setMaximumPoolSize(1);
        return result;
    }
    
    /**
     * For each engine, prepare each for playback. If any errors are encountered,
     * the error is logged and the engine is disabled.
     * 
     */
    public void prepareEngines() throws Exception {        
        // Filled only by the reduce action on the calling thread, then drained under the same
        // lock.
        final Queue<EngineConfiguration>      invalid = new LinkedList<EngineConfiguration>();

        // The capacity override is applied only when it is positive.
        final int engine_capacity_override = SystemProperties.getInstance().getRemoteEngineCapacityOverride();

        PerEngineAction validate_action = new PerEngineAction() {
            public void call(final EngineCallResult result) {
                try {
                    result._engine_monitor.validateForPlayback();
                    if (engine_capacity_override>0) {
                        result._engine_monitor.getEngine().setMaximumCapacity(engine_capacity_override);
                    }
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };
        
        // Logs and queues the configuration of each engine that failed validation; the engines are
        // disabled only after all tasks finish.
        ReduceAction collect_invalid_engines = new ReduceAction() {
            public void call(final Collection<EngineCallResult> results) {
                for (final EngineCallResult result : results) {
                    if (result._exception==null) continue;

                    final EngineConfiguration config = result._engine_monitor.getConfiguration();
                    Debug.log.out("Error enabling engine " + config.getEngineName(), result._exception);
                    invalid.offer(config);
                }
            }
        };
        
        synchronized(_playback_manager) {
            doToEachEngine(validate_action, collect_invalid_engines);
            
            EngineConfiguration  config; 
            // Disable any engine that raised an error.
            while ((config=invalid.poll())!=null) config.disable();
            
            // If disabling left no monitors, the local engine configuration is added, set to
            // auto-enable and enabled, so a test still has an engine.
            if (!_playback_manager.hasMonitors()) {
                config = LocalEngineConfiguration.INSTANCE;
                _playback_manager._config_manager.addConfiguration(config);
                config.setAutoEnable(true);
                config.enable();
            }
        }
    }
    
    /**
     * Each engine gets an array of user counts per testcase for its own engine index, to be added
     * over over_milliseconds.
     */
    public void addUsersToEngines(final UserDistributionMap new_user_map, final long over_milliseconds) {
        validateActiveManager();
        
        PerEngineAction add_users_action = new PerEngineAction() {
            public void call(final EngineCallResult result) {
                try {
                    iPlaybackEngine engine = result._engine_monitor.getEngine();

                    // The array is sized by the testcase count and indexed by t.index, so indices must
                    // run from 0 to count-1.
                    int[] num_users = new int[new_user_map.getTestcaseIndices().size()];

                    for (TestcaseIndex t : new_user_map.getTestcaseIndices()) {
                        // _engine_id is the monitor's position in the engine list, which is the
                        // EngineIndex the distribution map is looked up with.
                        num_users[t.index] = new_user_map.getUsers(new EngineIndex(result._engine_id), t);
                    }
                    
                    engine.addUsers(num_users, over_milliseconds);
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };

        // A ConnectException keeps the engine: the error is counted, the cached reference dropped
        // and the error saved in the test with DEEP_SAVE priority. Any other failure kills the
        // engine.
        ReduceAction handle_exceptions = new ReduceAction() {
            public void call(final Collection<EngineCallResult> results) {
                for (final EngineCallResult result : results) {
                    if (result._exception instanceof ConnectException) {
                        result._engine_monitor.reportError(result._exception);
                        EngineError.storeErrorInTest("add_users_failure", result._engine_monitor.getConfiguration().getEngineName(), result._exception, 
                                null, result._request_time, SaveSchedulingPriority.DEEP_SAVE);
                    } else if (result._exception!=null) {
                        _playback_manager.kill(result._engine_monitor,result._exception,"add_users_failure", _test_name, result._request_time);
                    }
                }
            }
        };
        
        doToEachEngine(add_users_action, handle_exceptions);
    }

    
    /**
     * Carries one engine's outcome from its pool task back to the reduce step; _request_time is
     * set at submission and set again when the task begins.
     */
    public static class EngineCallResult {
        EngineCallResult(final EngineMonitor monitor, final int id) {
            _engine_monitor = monitor;
            _engine_id = id;
        }
        
        public long _request_time = -1L;
        public final int _engine_id;
        public final EngineMonitor _engine_monitor;
        public Exception _exception = null;
    }
    
    /**
     * Runs on a pool thread; anything it throws is caught by the wrapper and stored in the
     * result's _exception.
     */
    public static interface PerEngineAction {
        void call(final EngineCallResult result) throws RemoteException, NotBoundException;
    }
    
    /**
     * Runs once on the calling thread with all collected results, after every task has been
     * awaited.
     */
    public static interface ReduceAction {
        void call(final Collection<EngineCallResult> results);
    }
    
    /**
     * Inner class, so it kills through the enclosing manager's _playback_manager and _test_name.
     */
    public class KillEngineOnAnyException implements ReduceAction {
        private final String _failure_name;
        
        public KillEngineOnAnyException(final String s) {
            _failure_name = s;
        }
        
        public void call(final Collection<EngineCallResult> results) {
            for (final EngineCallResult result : results) {
                if (result._exception!=null) _playback_manager.kill(result._engine_monitor,result._exception,_failure_name, _test_name, result._request_time);
            }
        }
    }
    
    /**
     * Submits under the playback manager lock but waits outside it. A task that throws is logged
     * and left out of the results. An interrupt stops the collecting, so the reduce action gets
     * only the results gathered so far.
     */
    public void doToEachEngine(final PerEngineAction per_engine_action, final ReduceAction reduce_action) {
        List<Future<EngineCallResult>> tasks;
        
        synchronized(_playback_manager) {
            List<EngineMonitor> engines = _playback_manager.getEngineList();
            tasks = new ArrayList<Future<EngineCallResult>>(engines.size());
            
            ListIterator<EngineMonitor> li = engines.listIterator();
            while (li.hasNext()) {
                EngineMonitor monitor = li.next();
                // After next, previousIndex is the index of the monitor just returned, so ids run
                // from 0 to count-1 in list order.
                final EngineCallResult result = new EngineCallResult(monitor, li.previousIndex());
                result._request_time = System.currentTimeMillis();
                
                tasks.add(EXECUTOR_SERVICE.submit(new Callable<EngineCallResult>() {
                    public EngineCallResult call() throws Exception {
                        try {
                            // Stamped again so the time marks when the task ran rather than when
                            // it was queued.
                            result._request_time = System.currentTimeMillis();
                            per_engine_action.call(result);
                        } catch (Exception e) {
                            result._exception = e;
                        }
                        return result;
                    }
                }));
            }
        }
        
        Collection<EngineCallResult> results = new ArrayList<EngineCallResult>(tasks.size());
        for (Future<EngineCallResult> task : tasks) {
            try {
                results.add(task.get());
            } catch (InterruptedException ie) {
                Debug.log.out("EngineTestManager.doToEachEngine() - interrupted while waiting for tasks to complete:", ie);
                break;
            } catch (Exception ex) {
                Debug.log.out("EngineTestManager.doToEachEngine() - engine task failed:", ex);
            } 
        }
        
        if (reduce_action!=null) reduce_action.call(results);
    }
    
    /**
     * Temporarily grows the shared pool to throttle threads when throttle exceeds the current core
     * size, and restores the size in finally. With core 4, throttle 10 runs on 10 threads and then
     * returns to 4; throttle 3 or 0 runs at the current size.
     */
    public void doToEachEngine(final PerEngineAction per_engine_action, final ReduceAction reduce_action, final int throttle) {
        final int save_size = EXECUTOR_SERVICE.getCorePoolSize();
        
        if ((throttle<=0) || (throttle<=save_size)) {
            doToEachEngine(per_engine_action, reduce_action);
            return;
        } 
        
        try {
            adjustThreadPoolSize(throttle);
            doToEachEngine(per_engine_action, reduce_action);
        } finally {
            adjustThreadPoolSize(save_size);
        }
    }
    
    /**
     * On a RemoteException the engine is retried with the play mode's older integer form. If no
     * downgrade exists, the original RemoteException is rethrown and recorded. Engines that still
     * fail are killed with "play_mode_failure".
     */
    public void applyUserContextPlayMode(final PlayMode playmode) {        
        PerEngineAction apply_user_context_play_mode_action = new PerEngineAction() {
            public void call(final EngineCallResult result) {
                try {
                    iPlaybackEngine engine = result._engine_monitor.getEngine();
                    try {
                        engine.applyUserContextPlayMode(playmode);
                    } catch (RemoteException re) {
                        int oldmode;
                        try {
                            oldmode = playmode.getOldPlayMode();
                        } catch (UnsupportedOperationException uoe) {
                            Debug.log.out("Unable to downgrade playmode for engine: " + playmode, uoe);
                            throw re;
                        }
                        engine.applyUserContextPlayMode(oldmode);
                    }
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };

        validateActiveManager();
        synchronized(_playback_manager) {
            validateActiveManager();
            doToEachEngine(apply_user_context_play_mode_action, new KillEngineOnAnyException("play_mode_failure"));
        }
    }

    /**
     * Sends the live metric set ids and sample period to every engine and kills any that fail with
     * "live_data_failure".
     */
    public void setLiveDataConfiguration(final Collection<Integer> set_ids, final int sample_period) {
        PerEngineAction set_live_data_config = new PerEngineAction() {
            public void call(final EngineCallResult result) {
                try {
                    iPlaybackEngine engine = result._engine_monitor.getEngine();
                    engine.setLiveDataConfiguration(set_ids, sample_period);
                } catch (Exception e) {
                    result._exception = e;
                }
            }
        };

        validateActiveManager();
        synchronized(_playback_manager) {
            validateActiveManager();
            doToEachEngine(set_live_data_config, new KillEngineOnAnyException("live_data_failure"));
        }
    }
    
    /**
     * Parks the monitor's live collector on this manager's sample park before dropping its cached
     * engine reference; start and stop release the park.
     */
    public void prepareMonitorForTestChange(final EngineMonitor monitor) {
        monitor.awaitServiceChange(_sample_park);
        monitor.resetLiveEngineReference();
    }
    
    final ThreadGroupController             _thread_controller;
    private final GroupParkPoint            _sample_park = new GroupParkPoint();
    final EnginePlaybackManager             _playback_manager;
    private final String                    _test_name;
    /**
     * These limits are read once from SystemProperties when the class is initialized.
     */
    public static final int MIN_PARALLELISM = SystemProperties.getInstance().getMinimumEngineCommandThreadPoolSize();
    public static final int MAX_PARALLELISM = SystemProperties.getInstance().getMaximumEngineCommandThreadPoolSize();
    public static final int DEFAULT_PARALLELISM = SystemProperties.getInstance().getEngineCommandParallelism();

    /**
     * One pool is shared by all instances. Because the queue is unbounded, the pool never runs
     * more than its core size, and extra tasks wait in the queue; this is why adjustThreadPoolSize
     * always sets core and maximum together.
     */
    private static final ThreadPoolExecutor    EXECUTOR_SERVICE = new ThreadPoolExecutor(Math.max(1, MIN_PARALLELISM),
            Math.max(1, MIN_PARALLELISM),
            15L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()); 
    
    /**
     * Synchronized on the class so concurrent resizes do not interleave. Sizes of zero or less
     * become 1. When growing, maximum is set before core, and when shrinking, core is set before
     * maximum, so core never exceeds maximum. For example, 4 to 8 sets max 8 then core 8, and 4 to
     * 2 sets core 2 then max 2.
     */
    private static synchronized void adjustThreadPoolSize(int newSize) {
        if (newSize<=0) {
            Debug.log.out("WARNING: Attempted to set thread pool size to " + newSize
                    + ", using 1 instead");
            newSize = 1;
        }        
        final int currentCoreSize = EXECUTOR_SERVICE.getCorePoolSize();
        final int currentMaxSize = EXECUTOR_SERVICE.getMaximumPoolSize();
        if (newSize==currentCoreSize && newSize==currentMaxSize) {
            return;
        } else if (newSize>currentMaxSize) {
            EXECUTOR_SERVICE.setMaximumPoolSize(newSize);
            EXECUTOR_SERVICE.setCorePoolSize(newSize);
        } else if (newSize<currentCoreSize) {
            EXECUTOR_SERVICE.setCorePoolSize(newSize);
            EXECUTOR_SERVICE.setMaximumPoolSize(newSize);
        } else {
            EXECUTOR_SERVICE.setCorePoolSize(newSize);
            EXECUTOR_SERVICE.setMaximumPoolSize(newSize);
        }
    }
}
