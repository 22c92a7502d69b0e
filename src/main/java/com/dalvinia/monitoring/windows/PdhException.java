package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

/**
 * A call of the Windows Performance Data Helper (PDH) failed with a status code.
 */
public class PdhException extends PerformanceMonitorException
{
	private static final long serialVersionUID = 7361064373744592436L;

	/**
	 * @param error_code The PDH status, e.g. 0xC0000BB8 (object not found) as -1073738824.
	 */
	public PdhException(int error_code, String message)
	{
		super(message + " (PDH status 0x" + Integer.toHexString(error_code).toUpperCase() + ")");
		ERROR_CODE = error_code;
	}

	/**
	 * The PDH status.
	 */
	public final int ERROR_CODE;
}
