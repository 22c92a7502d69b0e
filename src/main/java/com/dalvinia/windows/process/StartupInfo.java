package com.dalvinia.windows.process;

/**
 * The STARTUPINFO that a new process can be given (WindowsSystem.createProcess). The program
 * passes null, which means the defaults.
 */
public class StartupInfo {
}
