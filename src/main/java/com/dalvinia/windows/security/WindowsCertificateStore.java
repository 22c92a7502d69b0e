/*
 * Manages certificates in a named Windows certificate store by running certutil.exe as a separate
 * process and reading its exit code. Each operation builds an argument list that starts with the
 * executable, then adds an action flag and the store specifiers, and hands it to
 * CommandLineFunction. The store name and user flag are fixed at construction, so every call on
 * one instance targets the same store.
 */
package com.dalvinia.windows.security;

import com.aldelix.io.NullOutputStream;
import com.aldelix.net.ssl.SystemCertificateStore;
import com.dalvinia.process.CommandLineFunction;
import com.dalvinia.process.CommandLineFunction.CommandLineResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class WindowsCertificateStore implements SystemCertificateStore {

	private final String _storename;
	private final boolean _is_user;

	/**
	 * As a hex int literal this value is negative, so it matches only if the exit code arrives as
	 * that signed 32-bit value.
	 */
	private static final int NTE_NOT_FOUND = 0x80090011;

	// =========
	// PUBLIC METHODS
	// =========

	// ======
	// from SystemCertificateStore
	//

	@Override
	public boolean containsCertificate(X509Certificate cert) throws IOException {
		List<String> commands = initCommands();
		commands.add("-store");
		commands.add("-silent");
		addStoreSpecifiers(commands);
		// The store is searched by the serial in lowercase hex without leading zeros, so serial
		// 255 becomes "ff".
		commands.add(cert.getSerialNumber().toString(16));
		CommandLineResult result = CommandLineFunction.runCommand(commands);
		// Exit code 0 means found, NTE_NOT_FOUND means absent, and any other code is thrown as a
		// failure.
		switch (result.getExitCode()) {
		case NTE_NOT_FOUND:
			return false;
		case 0:
			return true;
		default:
			throw result.toFailure();
		}
	}

	@Override
	public void addCertificate(X509Certificate cert) throws IOException, CertificateEncodingException {
		// certutil adds from a file path, so the DER bytes go to a temp file, which is deleted in
		// the finally block even if writing or the command fails.
		File certfile = File.createTempFile("cert", ".cer");
		try {
			FileOutputStream out = new FileOutputStream(certfile);
			try {
				out.write(cert.getEncoded());
			} finally {
				out.close();
			}

			List<String> args = initCommands();
			args.add("-addstore");
			addStoreSpecifiers(args);
			args.add(certfile.getPath());
			CommandLineResult result = CommandLineFunction.runCommand(args);
			if (result.getExitCode() != 0) {
				throw result.toFailure();
			}
		} finally {
			certfile.delete();
		}
	}

	// ======
	// from this class
	//

	private void addStoreSpecifiers(List<String> commands) {
		// The -user flag must come before the store name.
		if (_is_user) {
			commands.add("-user");
		}
		commands.add(_storename);
	}

	private static List<String> initCommands() {
		List<String> commands = new ArrayList<String>(10);
		commands.add("certutil.exe");
		return commands;
	}

	// ==========
	// STATIC FACTORY METHODS
	// ==========

	public static WindowsCertificateStore getStore(String storename, boolean user) {
		return new WindowsCertificateStore(storename, user);
	}

	public static boolean testAccessible() throws IOException {
		List<String> commands = initCommands();
		commands.add("-?");
		// Output is discarded because only the exit code decides the result.
		CommandLineResult result = CommandLineFunction.runCommand(commands, new NullOutputStream());
		if (result.getExitCode() == 0) {
			return true;
		}
		return false;
	}

	public static WindowsCertificateStore getRootStore(boolean user) throws IOException {
		// A nonzero exit gives null rather than an exception, so callers must check for null.
		if (!testAccessible()) {
			return null;
		}
		return getStore("root", user);
	}

	// ==========
	// PRIVATE CONSTRUCTOR
	// ==========

	private WindowsCertificateStore(String storename, boolean user) {
		_storename = storename;
		_is_user = user;
	}
}
