/*
 * Tracks cloud load engines per cloud account and takes them from launch to enabled. Engine groups
 * are created lazily for each account, polled for state changes on a single-thread scheduler, and
 * running engines are automatically enabled and configured. The account-to-group map is guarded by
 * the EngineConfigurationManager's monitor, while discovery, termination and counting work from
 * copied snapshots outside that lock. A listener registered with the configuration manager reacts
 * to added or changed engines, spaces enable attempts 15 ms apart and hands each one to an
 * EngineEnabler. Polling is suspended while a load test runs or a group is empty, and it resumes
 * only when resetUpdaterTasks or a new registration reschedules it.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class CloudEngineStateManager
{

    /**
     * The fields _engine_groups and _executor are set before the listener is registered, so the
     * listener's callbacks already find them initialized.
     */
    CloudEngineStateManager(EngineConfigurationManager engine_manager)
    {
        _config_manager = engine_manager;
        // The scheduler thread is a low-priority daemon in the playback manager's thread group, so
        // it never keeps the JVM alive on its own.
        SimpleThreadFactory thread_factory = new SimpleThreadFactory();
        thread_factory.setThreadGroup(engine_manager.getPlaybackManager()._threads);
        thread_factory.setPriority(4);
        thread_factory.setDaemon(Boolean.TRUE);
        // One thread runs every polling task, every delayed enable timer and every discovery
        // retry, so these never run at the same time as each other.
        _executor = Executors.newSingleThreadScheduledExecutor(thread_factory);
        _config_manager.addListener(new EngineStateChangeUpdater());
    }

    /**
     * Unlike register, this never creates a group, so an unknown account gives an empty array
     * rather than an IllegalStateException.
     */
    public CloudEngineConfiguration[] getRegisteredConfigurations(CloudAccountConfiguration account)
    {
        synchronized(_config_manager)
        {
            EngineGroupManager groupman = _engine_groups.get(account);
            if(groupman!=null)
            {
                return groupman.getEnginesSnapshot();
            }
        }
        return new CloudEngineConfiguration[0];
    }

    /**
     * Returns false both for an account that was never registered and for a group whose engine
     * collection is empty.
     */
    public boolean hasRegisteredConfigurations(CloudAccountConfiguration account)
    {
        synchronized (_config_manager)
        {
            EngineGroupManager groupman = _engine_groups.get(account);
            if(groupman==null)
            {
                return false;
            }
            return !groupman._group.getEngines().isEmpty();
        }
    }

    /**
     * Creates the account's group on first use, then adds the engine and reschedules that group's
     * polling so the interval matches the new engine count.
     */
    void register(CloudEngineConfiguration engine)
    {
        getEngineGroup(engine.getAccount()).addEngine(engine);
    }

    /**
     * Lazily creates one group per account under the map lock, so two callers racing on a new
     * account get the same EngineGroupManager. An account whose createConnection returns null
     * makes this throw, and nothing is stored for it.
     */
    private EngineGroupManager getEngineGroup(CloudAccountConfiguration account)
    {
        synchronized(_config_manager)
        {
            EngineGroupManager group = _engine_groups.get(account);
            if(group==null)
            {
                CloudAccountConnection<?> connection = account.createConnection();
                if(connection==null)
                {
                    // accounts without an engine-group connection cannot be managed here
                    throw new IllegalStateException("account type " + account.getClass().getSimpleName()
                            + " has no engine-group connection (it uses CloudLoadGenSession, not the EC2 engine-group model)");
                }
                // The new group starts with no polling task; polling is first scheduled when an
                // engine is added or resetUpdaterTasks runs.
                group = new EngineGroupManager(connection.createNewEngineGroup());
                _engine_groups.put(account, group);
            }
            return group;
        }
    }

    /**
     * rescheduleUpdater checks the testing state and the engine count each time, so calling this
     * stops polling for every group while a test runs and restarts it once the test ends.
     */
    void resetUpdaterTasks()
    {
        synchronized(_config_manager)
        {
            for(EngineGroupManager egm:_engine_groups.values())
            {
                egm.rescheduleUpdater();
            }
        }
    }

    public CloudEngineStateChangeListener getEngineEventDispatcher()
    {
        return _config_manager._activation_listener;
    }
    /**
     * This goes through getEngineGroup, so it creates a group for an account not seen before and
     * throws for an account with no engine-group connection.
     */
    public void scheduleEngineTermination(CloudEngineConfiguration config)
    {
        getEngineGroup(config.getAccount()).scheduleTermination(config);
    }

    /**
     * Counts engines whose termination has not been initiated across all accounts, working from
     * snapshots so no lock is held while engine state is read.
     */
    public int getUnterminatedCloudConfigurationCount()
    {
        int count = 0;
        for(EngineGroupManager egm:getGroupsSnapshot())
        {
            for(CloudEngineConfiguration engine:egm.getEnginesSnapshot())
            {
                if(!engine.hasTerminationInitiated())
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Copies the groups while holding the lock so callers can loop over them, including doing
     * remote work, without holding _config_manager.
     */
    private EngineGroupManager[] getGroupsSnapshot()
    {
        synchronized(_config_manager)
        {
            EngineGroupManager[] result = new EngineGroupManager[_engine_groups.size()];
            return _engine_groups.values().toArray(result);
        }
    }

    /**
     * Each account is terminated on its own; an exception from one group goes to tfl and the loop
     * continues with the remaining groups.
     */
    public void terminateActiveCloudInstances(TerminationFailureListener tfl)
    {
        CloudAccounts.log.out("Termination of active cloud instances requested.");
        for(EngineGroupManager egm:getGroupsSnapshot())
        {
            try
            {
                egm._group.terminateAllEngines(_config_manager._activation_listener);
            }
            catch(Exception ex)
            {
                tfl.instanceTerminationFailed(egm._group.getAccount(), ex);
            }
        }

    }

    /**
     * The default only logs each failure, and subclasses can override instanceTerminationFailed to
     * handle it another way.
     */
    public static class TerminationFailureListener
    {
        protected void instanceTerminationFailed(CloudAccountConfiguration account, Exception ex)
        {
            CloudAccounts.log.out("Unable to terminate cloud instances to cloud account: "+account, ex);
        }
    }

    /**
     * shutdownNow interrupts a running poll and drops all delayed tasks, including enable timers
     * that have not yet handed off to the engine task pool.
     */
    void shutdown()
    {
        _executor.shutdownNow();
    }

    /**
     * The wrapper exposes only ScheduledExecutorService methods, so callers cannot cast it back to
     * the underlying executor; their tasks still share the single scheduler thread.
     */
    public ScheduledExecutorService getCloudEngineTaskSchedulingService()
    {
        return Executors.unconfigurableScheduledExecutorService(_executor);
    }

    /**
     * Starts one discovery task per stored account and returns the futures of those first attempts
     * only; retries scheduled after a failure are not among them.
     */
    public Collection<Future<?>> connectToActiveInstances()
    {
        Collection<Future<?>> result = new ArrayList<Future<?>>();
        for(final CloudAccountConfiguration account:CloudAccountConfiguration.readConfigurations())
        {
            // Accounts without an engine-group connection are skipped here because getEngineGroup
            // would throw for them; for a new account, createConnection is called again when the
            // group is created.
            if(account.createConnection()==null)
            {
                continue;
            }
            final EngineGroupManager groupman = getEngineGroup(account);
            result.add(_config_manager.submitEngineTask(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        groupman._group.discoverActiveEngines(_config_manager);
                    }
                    catch(Exception ex)
                    {
                        Debug.log.out("CloudEngineStateManager - error querying instances, will retry", ex);
                        // The retry reschedules this same runnable on the single scheduler thread,
                        // not on the engine task pool, and repeats every minute until discovery
                        // succeeds or the executor is shut down.
                        _executor.schedule(this, 1, TimeUnit.MINUTES);
                    }
                }
            }));
        }
        return result;
    }

    /**
     * Guarded by the _config_manager monitor; every read or write of the map in this class happens
     * inside synchronized(_config_manager).
     */
    private final Map<CloudAccountConfiguration,EngineGroupManager> _engine_groups = new HashMap<CloudAccountConfiguration,EngineGroupManager>();
    final ScheduledExecutorService _executor;
    final EngineConfigurationManager _config_manager;

    /**
     * Pairs an account's CloudEngineGroup with the future of its current polling task, so the task
     * can be cancelled and replaced when the engine count or testing state changes.
     */
    private class EngineGroupManager
    {
        final CloudEngineGroup<?> _group;

        EngineGroupManager(CloudEngineGroup<?> group)
        {
            _group = group;
        }

        /**
         * Cancelling with true interrupts a poll that is in progress before a new schedule
         * replaces it.
         */
        public void rescheduleUpdater()
        {
            if(_update_task!=null)
            {
                _update_task.cancel(true);
            }
            int engine_count = _group.getEngines().size();
            // The interval is computed in milliseconds from 30 ms per engine: 10 engines give 300
            // and 500 engines give 15000 before bind is applied with the 4000 and 60000 arguments.
            if(!_config_manager.getPlaybackManager().isTesting() && engine_count!=0)
            {
                // delay between ticks increases proportional to the number of engines
                int delay_ms = Utils.bind(4000, 30 * engine_count, 60000);

                if(DEBUG_ENGINE_STATES)
                {
                    System.out.println("CloudEngineStateManager.rescheduleUpdater() - Scheduling state polling task: initial delay=1000ms, interval="+delay_ms+"ms for "+engine_count+" engine(s)");
                }
                // A fixed delay counts from the end of one poll to the start of the next, so a
                // slow poll never overlaps or queues up behind another one on the single thread.
                _update_task = _executor.scheduleWithFixedDelay(new EngineGroupUpdateTask(_group), 1000, delay_ms, TimeUnit.MILLISECONDS);
            }
            else
            {
                if(DEBUG_ENGINE_STATES)
                {
                    System.out.println("CloudEngineStateManager.rescheduleUpdater() - NOT scheduling state polling (isTesting="+_config_manager.getPlaybackManager().isTesting()+", engineCount="+engine_count+")");
                }
                // With no task stored, this group is not polled again until another
                // rescheduleUpdater call.
                _update_task = null;
            }
        }

        public void addEngine(CloudEngineConfiguration engine)
        {
            _group.addEngine(engine);
            rescheduleUpdater();
        }

        public void scheduleTermination(CloudEngineConfiguration engine)
        {
            _group.scheduleTermination(engine);
        }

        /**
         * Copies the group's engines into a new array so callers can iterate over it while the
         * group changes.
         */
        public CloudEngineConfiguration[] getEnginesSnapshot()
        {
            Collection<? extends CloudEngineConfiguration> engines = _group.getEngines();
            return engines.toArray(new CloudEngineConfiguration[engines.size()]);
        }

        private Future<?> _update_task = null;
    }

    /**
     * Each instance polls one group; it runs only on the single scheduler thread, so its
     * _log_exceptions flag is only touched from that thread.
     */
    private class EngineGroupUpdateTask implements Runnable
    {
        EngineGroupUpdateTask(CloudEngineGroup<?> group)
        {
            _group = group;
        }

        /**
         * Every exception is caught here because an exception escaping a scheduleWithFixedDelay
         * task would stop all later runs of it.
         */
        public void run()
        {
            try
            {
                _group.updateEngineStates(_config_manager._activation_listener);
                // A successful poll re-arms logging, so after a run of failures only the first is
                // logged and the next failure after a success is logged again.
                _log_exceptions = true;
            }
            catch(Exception ex)
            {
                if(_log_exceptions)
                {
                    Debug.log.out("EngineGroupUpdateTask - failed to update engines", ex);
                    _log_exceptions = false;
                }
            }
        }

        private final CloudEngineGroup<?> _group;
        private boolean _log_exceptions = true;
    }

    /**
     * Turns configuration events into enable or disable work. The _next_engine_enable_timer,
     * shared by all its calls, keeps enable attempts spread out.
     */
    private class EngineStateChangeUpdater extends EngineActivationListenerAdapter
    {
        EngineStateChangeUpdater()
        {
        }

        /**
         * An engine that is already running when it is added is enabled without checking
         * shouldAutomaticallyEnable; otherwise enabling waits for a later state change.
         */
        public void engineConfigurationAdded(EngineConfiguration config)
        {
            if(!(config instanceof CloudEngineConfiguration))
            {
                return;
            }
            CloudEngineConfiguration cec = (CloudEngineConfiguration)config;

            if(DEBUG_ENGINE_STATES)
            {
                System.out.println("CloudEngineStateManager.engineConfigurationAdded() - Engine: " + cec.getEngineName() + ", isRunning=" + cec.isRunning());
            }

            if(cec.isRunning())
            {
                cec.setAutomaticConnectionPending(true);
                if(DEBUG_ENGINE_STATES)
                {
                    System.out.println("CloudEngineStateManager.engineConfigurationAdded() - Engine is running, initiating enable for: " + cec.getEngineName());
                }
                enableEngine(cec);
            }
            else if(DEBUG_ENGINE_STATES)
            {
                System.out.println("CloudEngineStateManager.engineConfigurationAdded() - Engine NOT running yet, will wait for state change: " + cec.getEngineName());
            }
        }

        public void engineConfigurationStateChanged(CloudEngineConfiguration config)
        {
            if(DEBUG_ENGINE_STATES)
            {
                System.out.println("CloudEngineStateManager.engineConfigurationStateChanged() - Engine: " + config.getEngineName() + ", isRunning=" + config.isRunning() + ", shouldAutoEnable=" + config.shouldAutomaticallyEnable() + ", isEnabled=" + config.isEnabled());
            }

            // The pending flag stops repeated state-change events from starting a second enabler
            // for the same engine. An engine that has finished running but is still enabled goes
            // to an EngineDisabler on the engine task pool instead.
            if(config.isRunning() && config.shouldAutomaticallyEnable() && !config.isEnabled() && !config.isAutomaticConnectionPending())
            {
                config.setAutomaticConnectionPending(true);
                if(DEBUG_ENGINE_STATES)
                {
                    System.out.println("CloudEngineStateManager.engineConfigurationStateChanged() - Initiating enable for: " + config.getEngineName());
                }
                enableEngine(config);
            }
            else if(config.isFinishedRunning()&&config.isEnabled())
            {
                // disable engines that are still enabled after they finished running
                _config_manager.submitEngineTask(new EngineDisabler(config, true));
            }
        }

        /**
         * Each caller of this method sets the pending flag first, and this method or the
         * EngineEnabler clears it again when no retry is pending.
         */
        private void enableEngine(CloudEngineConfiguration config)
        {
            // If a test is running, we cannot auto-enable engines
            if(_config_manager.getPlaybackManager().isTesting())
            {
                // Report the failure to the activation listener
                Debug.log.out("CloudEngineStateManager$EngineStateChangeUpdater - ready to enable engine, but load test running. Will ignore: "+config);
                // Clearing the flag lets a later state change try the enable again once the test
                // has ended.
                config.setAutomaticConnectionPending(false);
                _config_manager._activation_listener.engineAutoActivationFailed(config, new IllegalStateException("Engine could not be auto-enabled because load test was already running"));
                return;
            }

            // The loop reserves a start slot: it reads the next free time, works out the slot
            // after it, and retries if another thread moved the timer in between.
            long enable_timestamp, enable_time_delay, next_enable_timestamp;
            // We do this because we dont want to hammer the server with connection requests all at once, so we delay the
            // activation of each engine an increasing amount.  Of course, this only works if each subsequent call scheduled connection
            // attempts with different timing.
            do
            {
                enable_timestamp = _next_engine_enable_timer.get();
                long now = System.nanoTime();
                // Example: if the timer holds T and calls arrive at T+0, T+2 ms and T+3 ms, the
                // first runs now and sets T+15 ms, the second waits 13 ms and sets T+30 ms, and
                // the third waits 27 ms and sets T+45 ms.
                if((enable_time_delay = enable_timestamp-now)<=0)
                {
                    // roll over: schedule it now but allow subsequent enables to be delayed
                    next_enable_timestamp = now+_engine_enable_delay_ns;
                }
                else
                {
                    // delay this enable task and all subsequent tasks.
                    next_enable_timestamp = enable_timestamp+_engine_enable_delay_ns;
                }
            }
            while(!_next_engine_enable_timer.compareAndSet(enable_timestamp, next_enable_timestamp));
            EngineEnabler enabler = new EngineEnabler(config, _enable_retry_duration);
            // A slot that is already due skips the scheduler thread and goes straight to the
            // engine task pool.
            if(enable_time_delay<=0)
            {
                enabler.scheduleNow();
            }
            else
            {
                enabler.schedule(enable_time_delay, TimeUnit.NANOSECONDS);
            }
        }

        /**
         * Holds the System.nanoTime value at which the next enable may start, and begins at the
         * time this listener was created.
         */
        private final AtomicLong _next_engine_enable_timer = new AtomicLong(System.nanoTime());
        private final long _engine_enable_delay_ns = TimeUnit.NANOSECONDS.convert(15, TimeUnit.MILLISECONDS); // 15ms between launches
        /**
         * Read once when the listener is created, so each EngineEnabler's retry window comes from
         * this value.
         */
        private final Duration _enable_retry_duration = SystemProperties.getInstance().getCloudEngineAutoEnableRetryTimeout();
    }

    /**
     * The <code>EngineEnabler</code> is used to enable an engine after it is started
     */
    class EngineEnabler implements Runnable
    {
        EngineEnabler(CloudEngineConfiguration config, Duration wait_delay)
        {
            _configuration = config;
            _stop_time = System.nanoTime()+wait_delay.getValue(TimeUnit.NANOSECONDS);
        }

        /**
         * The scheduler thread is used only for the wait; when the timer fires, the real work is
         * handed to the engine task pool through scheduleNow.
         */
        public Future<?> schedule(long time, TimeUnit unit)
        {
            Future<?> pending_task = _executor.schedule(new Runnable()
            {
                public void run()
                {
                    scheduleNow();
                }
            }, time, unit);
            // The configuration always holds the future of the step now pending, first the timer
            // and then the pool task that follows it.
            _configuration.setPendingEnableTask(pending_task);
            return pending_task;
        }

        public Future<?> scheduleNow()
        {
            Future<?> next_task = _config_manager.submitEngineTask(this);
            _configuration.setPendingEnableTask(next_task);
            return next_task;
        }

        /**
         * Every path ends in the finally block, so even an early return for a removed engine or a
         * running test clears the pending task and pending flag.
         */
        @Override
        public void run()
        {
            Future<?> pending_enable_task = null;
            try
            {
                // Don't enable engine if it has already been removed
                if(!_config_manager.contains(_configuration))
                {
                    if(DEBUG_ENGINE_STATES)
                    {
                        System.out.println("CloudEngineStateManager.EngineEnabler.run() - Engine no longer in config manager: " + _configuration.getEngineName());
                    }
                    return;
                }

                // If a test is running, we cannot auto-enable engines
                if(_config_manager.getPlaybackManager().isTesting())
                {
                    if(DEBUG_ENGINE_STATES)
                    {
                        System.out.println("CloudEngineStateManager.EngineEnabler.run() - Skipping enable, load test running: " + _configuration.getEngineName());
                    }
                    _config_manager._activation_listener.engineAutoActivationFailed(_configuration, new IllegalStateException("Engine could not be auto-enabled because load test was already running"));
                    return;
                }

                if(DEBUG_ENGINE_STATES)
                {
                    System.out.println("CloudEngineStateManager.EngineEnabler.run() - Attempting to enable engine: " + _configuration.getEngineName());
                }

                // An exception from here or from the idle-termination and capacity calls below
                // goes to the same catch, so a RemoteException during configuration also triggers
                // a retry of the whole run.
                _configuration.enable();

                if(DEBUG_ENGINE_STATES)
                {
                    System.out.println("CloudEngineStateManager.EngineEnabler.run() - Enable SUCCEEDED for engine: " + _configuration.getEngineName());
                }

                // Idle termination is set only after enable() has succeeded, using
                // getIdleEngineTerminationDuration from SystemProperties.
                iPlaybackEngine engine = _configuration.getMonitor().getEngine();

                // and finally configure the engine to terminate if it is idle
                engine.setIdleTermination(true, SystemProperties.getInstance().getIdleEngineTerminationDuration());
                CloudAccounts.log.out("idle termination period on engine "+_configuration.getEngineName()+" set to "+SystemProperties.getInstance().getIdleEngineTerminationDuration());

                // and we'll override the capacity of the cloud engine if the property is defined
                if(SystemProperties.getInstance().getCloudEngineCapacityOverride()>0)
                {
                    engine.setMaximumCapacity(SystemProperties.getInstance().getCloudEngineCapacityOverride());
                    CloudAccounts.log.out("engine capacity on engine "+_configuration.getEngineName()+" set to "+SystemProperties.getInstance().getCloudEngineCapacityOverride());
                }
            }
            catch(Exception ex)
            {
                if(DEBUG_ENGINE_STATES)
                {
                    System.out.println("CloudEngineStateManager.EngineEnabler.run() - Enable FAILED for engine: " + _configuration.getEngineName() + ", exception: " + ex.getClass().getName() + ": " + ex.getMessage());
                }

                // A failed retry check ends the attempt, and the failure is reported only if the
                // engine is still known to the configuration manager.
                if(canRetryConnection(ex))
                {
                    if(DEBUG_ENGINE_STATES)
                    {
                        System.out.println("CloudEngineStateManager.EngineEnabler.run() - Will retry enable in " + ENABLE_RETRY_DELAY_SECONDS + " seconds");
                    }
                    if(DEBUG_PROGRESS)
                    {
                        Debug.log.out("CloudEngineStateManager$EngineEnabler: retrying enable due to exception", ex);
                    }
                    // schedule records this retry's future on the configuration itself, and the
                    // finally block then sets the same future again and keeps the pending flag
                    // true.
                    pending_enable_task = schedule(ENABLE_RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
                }
                else
                {
                    if(DEBUG_ENGINE_STATES)
                    {
                        System.out.println("CloudEngineStateManager.EngineEnabler.run() - Cannot retry (time exceeded or non-retryable exception)");
                    }
                    // Don't report the failure if the engine is already gone.
                    if(!_config_manager.contains(_configuration))
                    {
                        return;
                    }
                    _config_manager._activation_listener.engineAutoActivationFailed(_configuration, ex);
                }
            }
            finally
            {
                _configuration.setPendingEnableTask(pending_enable_task);
                // The pending flag stays true only while a retry is scheduled, so a state change
                // during the wait cannot start a second enabler.
                _configuration.setAutomaticConnectionPending(pending_enable_task!=null);
            }
        }

        /**
         * Allows a retry only if all three hold: the deadline has not passed, the exception
         * matches RETRYABLE_EXCEPTIONS, and the engine still reports that it is running.
         */
        private boolean canRetryConnection(Exception ex)
        {
            // The nanoTime values are subtracted rather than compared directly, so the check stays
            // correct even if the counter wraps.
            long time_remaining_ns = _stop_time-System.nanoTime();
            if(time_remaining_ns > 0 // check if the max time period has been exceeded
                    && RETRYABLE_EXCEPTIONS.isInstanceOfAny(ex) // check if the exception is retryable
                    && _configuration.isRunning() // check if the engine is still running
               )
            {
                return true;
            }
            return false;
        }


        final CloudEngineConfiguration _configuration;
        private final long _stop_time;
    }

    /**
     * Read from debug properties when the class loads; it only adds a log entry when an enable
     * attempt is retried.
     */
    public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("CloudEngineStateManager.progress");

    /**
     * The fixed wait between enable attempts; the number of attempts depends on how many 10-second
     * waits fit inside the retry window.
     */
    static final int ENABLE_RETRY_DELAY_SECONDS = 10;

    static final ClassSet<Exception> RETRYABLE_EXCEPTIONS = new ClassSet<Exception>();
    /**
     * Only remote-call failures from java.rmi are registered, so every other exception from
     * enabling fails at once without a retry.
     */
    static
    {
        RETRYABLE_EXCEPTIONS.add(RemoteException.class);
        RETRYABLE_EXCEPTIONS.add(NotBoundException.class);
    }

    /**
     * Fixed when the class loads; every System.out diagnostic in this class depends on it.
     */
    private static final boolean DEBUG_ENGINE_STATES = CloudEngineDiagnostics.engineStatesEnabled();
}
