/*
 * Reports a registry value whose type code is not the expected one; the message shows codes in hex
 * (type 4 reads "0x4"), and TYPE keeps the actual code.
 */
package com.dalvinia.windows.registry;

import java.io.IOException;

public class InvalidRegistryTypeException extends IOException {

	public final int TYPE;
	
	public InvalidRegistryTypeException(int type) {
		super("Unexpected type: " + toTypeString(type));
		TYPE = type;
	}

	public InvalidRegistryTypeException(int expected, int actual) {
		super("Expected type: " + toTypeString(expected) + ", but was " + toTypeString(actual));
		TYPE = actual;
	}


	private static String toTypeString(int type) {
		return "0x" + Integer.toHexString(type);
	}

	private static final long serialVersionUID = -4783705544454030736L;

}
