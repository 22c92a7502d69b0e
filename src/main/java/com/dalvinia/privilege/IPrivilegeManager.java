package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The part of a privilege manager through which licences are installed, locally or over RMI.
 */
public interface IPrivilegeManager extends Remote {

    /**
     * Installs the licence in the content.
     *
     * @return the installed set
     * @throws DuplicateLicenseImportException when a licence with the same serial is installed
     * @throws LicenseException when the content is no valid licence or cannot be saved
     */
    PrivilegeSet importPrivilegeSet(ByteArrayBuffer content) throws LicenseException, RemoteException;
}
