package com.aldelix.trainer.server;

import java.io.IOException;

/**
 * A failure of an operating system call, with the error code the system reported (on Windows the
 * value of GetLastError, e.g. 5 for access denied). Thrown by native code.
 */
public class CodedSystemException extends IOException
{
	public CodedSystemException(String message, int error_code)
	{
		super(message + " (error " + error_code + ")");
		ERROR_CODE = error_code;
	}

	public final int ERROR_CODE;
	private static final long serialVersionUID = 1L;
}
