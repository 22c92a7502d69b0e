package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Gives access to the control interface of one playback engine.
 */
public interface EngineAccessor
{
	/**
	 * @return The engine's control interface, connecting if needed.
	 */
	iPlaybackEngine getEngine() throws RemoteException, NotBoundException;
}
