package com.dalvinia.agent;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * The remote control of an agent application: the program on another machine that hosts a load engine or a server
 * monitoring agent.
 */
public interface IAgentApplication extends Remote
{
	/**
	 * @return The program's version.
	 */
	String getVersion() throws RemoteException;

	/**
	 * @return True if the program is not working for a controller.
	 */
	boolean isIdle() throws RemoteException;

	/**
	 * @param limit The most bytes to return; a longer log is returned in part.
	 * @return The program's diagnostic log, or null if it keeps none.
	 */
	DataBlock collectDiagnosticLog(int limit) throws IOException;

	/**
	 * Empties the diagnostic log, if it still has the given size (so that nothing written since the last
	 * collection is lost).
	 *
	 * @return True if the log was emptied.
	 */
	boolean resetDiagnosticLog(long expected_size) throws IOException;

	/**
	 * @return The content of a file of the program's machine.
	 */
	SerializableFile downloadFile(IFilePath location) throws IOException;

	/**
	 * Deletes files of the program's machine.
	 */
	void deleteFiles(Collection<? extends IFilePath> locations) throws IOException;
}
