package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.RemotePlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.privilege.PrivilegeManager;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * This abstract class offers the common methods for all engine configurations that have remote agents accessed via RMI.
 */
public abstract class BaseRemoteEngineConfiguration extends EngineConfiguration implements RemoteAgentConfiguration {

    /**
     * Attempts to connect to the remote engine and get its control interface.
     * 
     * @return The control interface of the remote engine, named after this configuration.
     * @throws RemoteException If remote engines are not permitted, the engine has no address, or the connection fails.
     */
    @Override
    protected iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException {
        
        // The licence check runs before the address lookup, so a disallowed engine fails this way
        // whether or not it has an address.
        if (! PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed()) {
            throw new RemoteException("Pro Feature: Cloud and Remote Load Engines require a professional license. The Free Edition supports local testing up to 500 concurrent users. Upgrade to Pro for unlimited cloud testing with AWS, Azure, and GCP.");
        }

        final HostPort hp = getAddress();
        if (hp == null) {
            System.out.println("BaseRemoteEngineConfiguration.connectToEngine() - FAILED: Engine has no address (null). Engine: " + getEngineName());
            throw new RemoteException("Engine has no address!");
        }
        
        System.out.println("BaseRemoteEngineConfiguration.connectToEngine() - Attempting RMI connection to " + hp.getHostName() + ":" + hp.getPort() + " for engine: " + getEngineName());
        // Any connection failure throws from here, so the success message and the naming below
        // only happen for a live control.
        final iPlaybackEngine engine_control = RemotePlaybackEngine.getInstance(hp.getHostName().toString(), hp.getPort(), null);
        System.out.println("BaseRemoteEngineConfiguration.connectToEngine() - RMI connection SUCCEEDED for engine: " + getEngineName());
        // The control is named after this configuration, so it carries the same engine name that
        // the log lines use.
        engine_control.setName(getEngineName());

        return engine_control;
    }

    /**
     * Retrieve an agent application controller for the remote engine. 
     * 
     * @return A remote agent controller.
     * @throws RemoteException If remote engines are not permitted or the engine has no address.
     */
    @Override
    public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException {
        
        // This is the same licence check and address check as connectToEngine. Nothing is logged,
        // and no name is set on the result.
        if (! PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed()) {
            throw new RemoteException("Pro Feature: Cloud and Remote Load Engines require a professional license. The Free Edition supports local testing up to 500 concurrent users. Upgrade to Pro for unlimited cloud testing with AWS, Azure, and GCP.");
        }

        final HostPort hp = getAddress();
        if (hp == null) {
            throw new RemoteException("Engine has no address!");
        }

        // The agent control is reached at the same host and port as the engine control.
        return RemotePlaybackEngine.getAgentControl(hp.getHostName().toString(), hp.getPort(), null);
    }

    /**
     * Retrieve the host:port for the remote engine's agent control RMI service.
     * 
     * @return The current engine address, or null.
     */
    public abstract HostPort getAddress();


}
