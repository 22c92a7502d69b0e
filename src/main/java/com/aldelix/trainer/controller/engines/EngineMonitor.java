package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.AllEnginesMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.GroupParkPoint;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 *
 * Each monitored engine has a local instance of this class. This 
 * class maintains a reference to the configuration data for the engine
 * and a cached reference to the remote engine proxy.
 * 
 */

public final class EngineMonitor implements EngineAccessor {
    /**
     * Guarded by MetricStorageService.getModificationLock() on every read and write. It is null
     * before createDefinitions and after destroy.
     */
    private EngineMetricSetDefinition _definitions;

    /**
     * A null configuration is rejected. The live collector is built here but only started by
     * createDefinitions.
     */
    EngineMonitor(final EngineConfiguration config) {
        if (config==null) throw new IllegalArgumentException();
        _configuration = config;
        _manager = _configuration.getConfigurationManager().getPlaybackManager();
        _live_collector = new LiveDataCollector(this, _manager._thread_factory);
    }
    
    /**
     * Gets the most recently used (cached) reference to the remote engine.
     * If none is cached, a new reference is retrieved and the error count is reset.
     * 
     * @return Remote engine reference.
     * @throws RemoteException Rethrown exception if live reference cannot be obtained.
     * @throws NotBoundException Rethrown exception if live reference cannot be obtained.
     */
    @Override
    public synchronized iPlaybackEngine getEngine() throws RemoteException, NotBoundException {
        // Reconnects only when nothing is cached. A fresh connection resets the error count to 0.
        if (_engine==null) {
            _engine = _configuration.connectToEngine();
            _errors = 0;
        }
        return _engine;
    }
    
    /**
     * Clears the local cached reference to the remote object that the engine exports,
     * unless the engine has been killed.
     * Synchronized on the object instance.
     */
    synchronized void resetLiveEngineReference() {
        // A DeadEngine stays cached after kill, so getEngine keeps returning it and never
        // reconnects a killed engine.
        if (!(_engine instanceof DeadEngine)) {
            _engine = null;
        }
    }
    
    /**
     * Prepares the live data collector for a change of the metric service.
     * 
     */
    void awaitServiceChange(final GroupParkPoint park) {
        _live_collector.prepareForServiceChange(park);
    }

    /**
     * Reports an error on the engine connection and clears the cached engine reference.
     * Synchronized on this object instance.
     * 
     * @param e The reported error.
     * @return false if the error count has exceeded threshold for logging.
     */
    synchronized boolean reportError(final Throwable e) {
        // Every reported error drops the cached proxy so the next getEngine reconnects. The result
        // is true while the count is at most ERROR_LOGGING_LIMIT (4).
        resetLiveEngineReference();
        _errors++;
        if (_errors<=ERROR_LOGGING_LIMIT) return true;
        return false;
    }

    /**
     * This method ensures that the engine is operating and ready to receive commands.
     * The engine status is retrieved for this. If the engine reports an exception, 
     * the exception is rethrown to the caller.
     * This method calls #validateForCommand(iPlaybackEngine engine)
     * 
     * @throws Exception The exception thrown if the engine does not respond or is not ready for commands. 
     */
    public void validateForCommand() throws Exception {
        // A failure to connect propagates from here without being reported. Only a RemoteException
        // from the status query clears the cached reference.
        iPlaybackEngine engine = getEngine();
        try {
            validateForCommand(engine);
        } catch (RemoteException re) {
            reportError(re);
            throw re;
        }
    }
    
    /**
     * This method verifies that the engine is in the IDLE state.
     * 
     * @param engine The engine connection.
     * @throws Exception Reported RemoteException on connection failure. Reported EngineValidationException if engine status is not IDLE.
     */
    public static void validateForCommand(final iPlaybackEngine engine) throws Exception {
        EngineStatus status = engine.getStatus();
        // Any state other than IDLE, including BUSY or null, is a validation failure carrying the
        // found status.
        if (status!=EngineStatus.IDLE) EngineValidationException.fail("notready", new Object[] { status });
    }
    
    /**
     * This method verifies that the engine is both running the correct version
     * and is in a playback capable state.
     * This method calls validateForCommand().
     * 
     * @throws Exception Reported RemoteException on connection failure. Reported EngineValidationException if engine status is not IDLE.
     */
    public void validateForPlayback() throws Exception {
        try {
            Version vExpected = SystemProperties.getInstance().getEngineVersion();
            Version vFound = loadVersion();
            // The found version is recorded on the configuration before comparing, so it is kept
            // even when validation fails.
            _configuration.setVersion(vFound);
            if (!(vExpected.equals(vFound))) {
                // A version mismatch fails only when the bypass property does not allow it.
                if (!SystemProperties.getInstance().mayBypassEngineVersionCheck()) {
                    EngineValidationException.fail("wrongversion", new String[] { vFound.toString(), vExpected.toString() });
                }
            }
        } catch (RemoteException re) {
            reportError(re);
            throw re;
        }
        
        // Runs after the version check, so an engine rejected for its version is never asked for
        // its status here.
        validateForCommand();
    }
    
    /**
     * Queries the engine for its build version data stamp. 
     * 
     * @return The server agent version data stamp, returned as a Version object. Note no value is cached locally.
     * @throws RemoteException Rethrown RemoteException stack trace on connection failure.
     * @throws NotBoundException Rethrown RemoteException stack trace on connection failure.
     */
    private Version loadVersion() throws RemoteException, NotBoundException {
        // Each call makes a remote query; nothing is cached.
        return new Version(AgentApplication.getVersion(_configuration.getApplicationControl()));
    }
    
    EnginePlaybackManager getManager() {
        return _manager;
    }
    
    public EngineMetricSetDefinition getActiveEngineDefinitions() {
        // Read under the same lock the writers use, so callers never see a half-replaced
        // definition.
        synchronized (MetricStorageService.getModificationLock()) {
            return _definitions;
        }
    }
    
    private EngineMetricSetDefinition getEngineDefinition(final LoadtestResultDefinition parent) {
        AllEnginesMetricDefinition engines = parent.getEngineDefinition();
        // Each call takes a new set ID from the parent and registers the set with the all-engines
        // definition.
        EngineMetricSetDefinition enginedef = new EngineMetricSetDefinition(parent.getNextSetID(), _configuration.getEngineName());
        EngineMetricAccumulator.initializePreferredDefinitions(enginedef);
        engines.addEngineDefinition(enginedef);
        return enginedef;
    }
    
    /**
     * For a non-configurable test the summary definition is cloned from the test. The collector
     * starts only after _definitions is assigned, under the same lock.
     */
    void createDefinitions(final LoadtestResultDefinition testdef, final boolean isconfigurable) {
        synchronized (MetricStorageService.getModificationLock()) {
            _definitions = getEngineDefinition(testdef);
            if (!isconfigurable) {
                _definitions.cloneSummaryDefinition(testdef);
            }
            _live_collector.start();
        }
    }
    
    /**
     * Access to the engine configuration object.
     * 
     * @return Final engine configuration object.
     */
    public final EngineConfiguration getConfiguration() {
        return _configuration;
    }
    
    /**
     * With a ConfigurableLiveService the definitions are removed from the test and the live set
     * map. With a TestCollectionLiveService their sample limit drops to 0. Either way the
     * definitions are cleared and the collector stopped, so isActive becomes false.
     */
    protected void destroy() {
        synchronized (MetricStorageService.getModificationLock()) {
            LiveMetricService service = LiveMetricService.getActiveInstance();
            if (_definitions!=null) {
                if (service instanceof ConfigurableLiveService) {
                    destroyDefinitions((ConfigurableLiveService)service);
                } else if (service instanceof TestCollectionLiveService) {
                    TestCollectionLiveService tcls = (TestCollectionLiveService)service;
                    tcls.applySampleLimitRecursive(_definitions,0);
                }
            }
            _definitions = null;
            _live_collector.stop();
        }
    }
    
    private void destroyDefinitions(final ConfigurableLiveService service) {
        service.getTest().getDefinition().getEngineDefinition().removeEngineDefinition(_definitions);
        service.getLiveSetMap().removeSets(_definitions);
    }
    
    /**
     * Replaces only when existing is the current set, replacement differs from it, and the
     * collector is running. Otherwise it returns false with nothing changed.
     */
    boolean replaceDefinitions(final ConfigurableLiveService service, final EngineMetricSetDefinition existing, final EngineMetricSetDefinition replacement) {
        synchronized (MetricStorageService.getModificationLock()) {
            if (replacement==_definitions) return false;
            if (existing!=_definitions) return false;
            if (!isActive()) return false;

            destroyDefinitions(service);
            _definitions = replacement;

            AllEnginesMetricDefinition engines = (service.getTest().getDefinition()).getEngineDefinition();
            // Prevents the replacement being listed twice among the engine definitions.
            if (!engines.getEngineList().contains(_definitions)) {
                engines.addEngineDefinition(_definitions);
            }
        }
        return true;
    }
    
    /**
     * Definitions are torn down before the DeadEngine is installed.
     */
    void kill() {
        this.destroy();
        synchronized (this) {
            _engine = new DeadEngine();
        }
    }
    
    public boolean isActive() {
        return _live_collector.isRunning();
    }
    
    public long getPingNanos() {
        return _actual_ping;
    }
    
    /**
     * Returns the round-trip time in nanoseconds, or -1 on any failure, which is also reported as
     * an error. For example, a 3 ms status call stores 3000000.
     */
    public long ping() {
        long new_ping = System.nanoTime();
        try {
            iPlaybackEngine engine = getEngine();
            // First call warms up the connection; the second one is timed.
            engine.getStatus();
            new_ping = System.nanoTime();
            engine.getStatus();
            _actual_ping = System.nanoTime() - new_ping;
        } catch (Exception e) {
            _actual_ping = -1L;
            reportError(e);
        }
        return _actual_ping;
    }
    
    private iPlaybackEngine     _engine = null;             // Cached local copy of the remote object reference.  
    private final LiveDataCollector _live_collector;
    
    private final EngineConfiguration       _configuration;         // Local ref to the engine configuration object.
    final EnginePlaybackManager _manager;               // Local ref to the playback manager.
    private int                     _errors = 0;                // Running error count. Reset when a new engine reference is obtained.
    private static final int        ERROR_LOGGING_LIMIT = 4;    // Threshold above which reportError returns false.
    /**
     * Volatile because ping writes it and getPingNanos may read it from another thread without a
     * lock.
     */
    private volatile long _actual_ping = -1L;
}
