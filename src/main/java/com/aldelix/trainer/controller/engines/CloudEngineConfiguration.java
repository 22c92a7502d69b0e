package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.cloud.abstraction.EngineReadiness;
import com.dalvinia.cloud.abstraction.PowerState;
import com.dalvinia.cloud.abstraction.ProvisioningState;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.InvalidHostnameException;
import com.dalvinia.trainer.model.TestcaseType;

import java.time.Instant;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The abstract configuration of a remote engine hosted by a cloud service. It holds the attributes common to all
 * cloud engines.
 */
public abstract class CloudEngineConfiguration extends BaseRemoteEngineConfiguration {

    /* Constructs a new engine configuration.
     */
    protected CloudEngineConfiguration(TestcaseType type) {

        super();

        this._testcase_type = type;
        // Cloud engines always start with auto-enable switched on.
        setAutoEnable(true);

    }


    /**
     * Returns the address of the remote engine we connect to via RMI.
     * 
     * @return The address of the cloud engine on port 1099, or null if there is no valid host.
     */
    @Override
    public HostPort getAddress() {

        // With no host there is no address, so connectToEngine and getApplicationControl throw
        // "Engine has no address!".
        String host = getHost();
        if (host == null)
            return null;

        /*
         * The host of a cloud engine can change, so the cached address is only reused
         * while it still matches the current host.
         */
        HostPort addy = this._last_hostport;
        // A new address is built only when nothing is cached or the host string differs from the
        // cached host name.
        if (addy == null || ! host.equals(addy.getHostName().toString())) {

            try {
                // Every cloud engine is reached on the standard RMI registry port.
                addy = new HostPort(host, SystemProperties.DEFAULT_RMI_REGISTRY_PORT);
                this._last_hostport = addy;
            } catch (InvalidHostnameException ihe) {
                // An invalid host returns null and leaves the previously cached address untouched.
                Debug.log.out("CloudEngineConfiguration.getAddress() - invalid hostname: " + host, ihe);
                return null;
            }

        }
        
        return addy;

    }


    /**
     * Return the hostname or IP address of the engine.
     * 
     * @return The hostname/IP address of the engine, if there is one, else null.
     */
    protected abstract String getHost();


    /**
     * Returns the most recent state of the provisioning of the cloud engine.
     * 
     * @return The state.
     */
    protected abstract ProvisioningState getProvisioningState();


    /**
     * Returns the most recent power state of the cloud engine.
     * 
     * @return The state.
     */
    protected abstract PowerState getPowerState();


    /**
     * Returns a snapshot of the provisioning, power and readiness state of the engine.
     * 
     * @return The engine status; readiness is reported as probing if it isn't known.
     */
    public final com.dalvinia.cloud.abstraction.EngineStatus getEngineStatus() {

        final ProvisioningState provisioning = getProvisioningState();
        final PowerState power = getPowerState();

        // The volatile field is read once, so a concurrent clear cannot turn the value null
        // between the check and its use.
        EngineReadiness readiness = this._last_readiness;
        if (readiness == null)
            readiness = new EngineReadiness(EngineReadiness.ReadinessState.PROBING, null, Instant.now());

        return new com.dalvinia.cloud.abstraction.EngineStatus(provisioning, power, readiness);

    }


    /**
     * Records the most recently reported readiness of the engine.
     *
     * @param readiness The reported readiness.
     */
    public final void setLastReadiness(EngineReadiness readiness) {

        // The value is stored first and then dropped unless the engine is RUNNING, so readiness
        // reported for a stopped engine is never kept.
        this._last_readiness = readiness;

        // Readiness is only kept while the engine is running.
        if (getPowerState() != PowerState.RUNNING)
            this._last_readiness = null;

    }


    /**
     * Derived classes call this when they observe a power state; readiness is discarded unless the engine is running.
     * 
     * @param power The observed power state.
     */
    protected final void powerStateObserved(PowerState power) {

        // Any state other than RUNNING clears the stored readiness.
        if (power != PowerState.RUNNING)
            this._last_readiness = null;

    }


    /**
     * Returns a string that can be displayed to the user as a tooltip for the engine.
     * 
     * @return The tooltip text.
     */
    public abstract String getTooltip();


    /**
     * Is the engine in the process of being booted, exists and is booting up, or is running?
     * 
     * @return True if the engine is any state between beginning its launch to completely finishing it, else false.
     */
    public abstract boolean isRunning();


    /**
     * Is the engine finished being provisioned?
     * 
     * @return True if the engine is done launching, regardless of how that came out. 
     */
    public abstract boolean isFinishedRunning();


    /**
     * Has this particular engine been asked to shut down?
     * 
     * @return True if the engine should either be in the process of shutting down or shutdown, else false.
     */
    public abstract boolean hasTerminationInitiated();


    /**
     * Returns the cloud account this engine uses.
     *
     * @return The account this engine uses.
     */
    public abstract CloudAccountConfiguration getAccount();


    /**
     * Schedules termination of the engine with the cloud engine manager, unless termination was already initiated.
     */
    @Override
    protected void initiateShutdown() {

        // Once termination has been initiated, this returns normally without scheduling again, so
        // repeated calls do nothing.
        if (! hasTerminationInitiated()) {

            final EngineConfigurationManager ecm = getConfigurationManager();
            ecm.getCloudEngineManager().scheduleEngineTermination(this);

            // Tells the caller that the shutdown continues asynchronously.
            throw new AsychronousShutdownException();

        }

    }


    @Override
    protected synchronized void setConfigurationManager(EngineConfigurationManager ecm) {
        
        // A null manager is stored, but nothing is registered with it.
        super.setConfigurationManager(ecm);
        
        if (ecm != null)
            ecm.getCloudEngineManager().register(this);

    }


    /**
     * Returns the testcase type this cloud engine configuration was created for.
     * 
     * @return The testcase type.
     */
    @Override
    public TestcaseType getOptimalTestcaseExecutionType() {

        return this._testcase_type;

    }


    /**
     * Records the task that is used to enable the engine configuration, so it can be cancelled.
     *
     * @param task The cancellable connection task.
     * @see #cancelPendingEnableTask()
    */
    void setPendingEnableTask(Future<?> task) {

        this._pending_connection_task.set(task);

    }


    /**
     * Cancels any pending enable task, if extant.
     *
     * @return True if there was a task and it was successfully cancelled, else false.
     */
    boolean cancelPendingEnableTask() {

        // getAndSet(null) hands the task to only one caller, so a second call returns false.
        Future<?> task = this._pending_connection_task.getAndSet(null);
        if (task == null)
            return false;

        // Passing true interrupts the task if it is already running.
        return task.cancel(true);

    }


    /**
     * Marks whether an automatic connection to the engine is pending.
     *
     * @param set Whether the automatic connection is pending (true) or not (false).
     */
    void setAutomaticConnectionPending(boolean set) {

        this._auto_connection_pending = set;

    }


    /**
     * Is an automatic connection to the engine pending?
     *
     * @return True if an automatic connection is pending, else false.
     */
    public boolean isAutomaticConnectionPending() {

        return this._auto_connection_pending;

    }


    /**
     * The task that may be used to enable/connect to the engine, if one is pending.
     */
    private final AtomicReference<Future<?>> _pending_connection_task = new AtomicReference<>();

    private final TestcaseType _testcase_type;

    /**
     * These fields are volatile so that writes become visible to other threads without locking.
     */
    private volatile EngineReadiness _last_readiness;
    private volatile HostPort _last_hostport;

    /*
    * Set while an automatic connection to the engine is pending.
    */
    private volatile boolean _auto_connection_pending;

}
