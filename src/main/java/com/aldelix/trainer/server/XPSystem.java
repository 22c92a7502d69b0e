package com.aldelix.trainer.server;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.RedundantCounterDescriptor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.windows.TaskKiller;
import com.dalvinia.windows.security.UserToken;
import com.dalvinia.windows.ui.WindowsUISupport;

import java.io.IOException;
import java.util.Arrays;

/**
 *  Windows XP version of the Windows System abstraction
 */
public class XPSystem
extends WindowsSystem {
    
    /**
     * Inherited from winbase.h ; defined as DWORD in the winbase.h
     * 
     * Enumeration for the <code>LogonType</code>. Enumeration
     * constants that must be passed into the logon call.
     */
    public static enum LogonType {
        /**
         * Each value is the native logon-type number passed on through _native_type; the ordinal
         * is never used, so the declaration order does not matter.
         */
        BATCH(4),
        INTERACTIVE(2),
        NETWORK(3),
        NETWORK_CLEARTEXT(8),
        NEW_CREDENTIALS(9),
        SERVICE(5),
        UNLOCK(7) /*Windows NT/2000/XP: This logon type is for GINA DLLs that 
        log on users who will be interactively using the computer. This logon 
        type can generate a unique audit record that shows when the workstation
        was unlocked.*/
        ;
        
        final int _native_type;
        LogonType(int native_type){
            _native_type=native_type;
        }

    }
    
    /**
     * As with LogonType, only _native_value reaches the native call.
     */
    public static enum LogonProvider {
        DEFAULT(0),
        WINNT50(3),
        WINNT40(2) /* Use the NT 4.0 provider for this logon. */
        ;
        
        final int _native_value;
        LogonProvider(int native_value) {
            _native_value=native_value;
        }
    }
    
    /**
     * Package-private and without arguments, so createWindowsSystem can build it reflectively.
     */
    XPSystem() {}
    
    @Override
    protected void loadNativeLibraries() {
        // This replaces the Win32API load rather than adding to it, because the superclass method
        // is not called. It runs from the WindowsSystem constructor, and a link failure here lets
        // createWindowsSystem fall back to the next class.
        System.loadLibrary("WinV51Tools");
    }
    
    @Override
    public ProcessKiller getProcessKiller() {
        // A new killer is returned on every call.
        return new TaskKiller();
    }
    
    public final native long getSystemIdleTime()
    throws IOException;

    
    /*
     * Uses the locally calculated "W_PROCESSOR_UTILIZATION_LOCAL" counter,
     * backed by the default counter of the superclass.
     */
    @Override
    protected CounterDescriptor getDefaultProcessorUtilizationCounter() {
        // The local counter is listed first and the superclass's PDH counter second.
        return new RedundantCounterDescriptor(
            PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_LOCAL,
            super.getDefaultProcessorUtilizationCounter());
    }
    
    
    private static native UserToken logonUser(
            String username, 
            String domain, 
            char[] password, 
            int logonType, 
            int logonProvider
            );

    public UserToken logonUser(
            String username, 
            String domain, 
            CharSequence password, 
            LogonType logontype, 
            LogonProvider logonProvider) {
        // The password must not be null. Its terminated copy is cleared in finally whatever
        // logonUser returns or throws.
        final char[] szpasswd = getSZChars(password);
        try {
            return logonUser(
                    username, 
                    domain, 
                    szpasswd, 
                    logontype._native_type, 
                    logonProvider._native_value);
        } finally {
            // make our best effort to get rid of the password from memory
            Arrays.fill(szpasswd, '\0');
        }
    }

    private WindowsUISupport _ui_support;
    
    /**
     * Created lazily under this object's lock, so only one UI support instance exists per system.
     */
    public synchronized WindowsUISupport getUiSupport() {
        if(_ui_support==null)
            _ui_support=WindowsUISupport.createInstance(this);
        return _ui_support;
    }

}
