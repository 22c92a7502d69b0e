/*
 * Launches Internet Explorer through a native library when recording in an external window, and
 * otherwise uses the inherited launch path. Cache wiping runs the inherited wipe and then an
 * external wiper executable. The wiper's location is resolved once from a class resource unless it
 * was set earlier, and all instances share it under the class lock.
 */
package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * External launch support for PM-compatible browser.
 */
public class IePmLaunchSupport extends IeLaunchSupport {
	IePmLaunchSupport(InternetExplorer ie) {
		super(ie);
		// The native library must load before launchPm can be called, so a load failure here means
		// no instance is created.
		System.loadLibrary("IePmSupport");
	}

	
	private native Process launchPm(String url) throws IOException;

	/**
	 * The user property wins whenever it is set. Without it, a version below 8 uses the native
	 * launch, so 7 gives true and 8 gives false. Any other context, or a failed version lookup,
	 * gives false.
	 */
	private boolean usePmLaunch(BrowserLaunchContext context) {
		if (context != BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW)
			return false;
		
		Boolean userpmpref = SystemProperties.getInstance().willUseIePmApis();
		if (userpmpref != null)
			return userpmpref;
		
		try {
			// use PM API calls if less than version 8
			if (_ie.getLaunchVersion().compareTo(new Version(8)) < 0)
				return true;
		}
		catch (Exception ex) {
			Debug.log.out("IePmLaunchSupport - unable to lookup system settings for IE PM support", ex);
		}
		
		// non-PM launch
		return false;
	}
	
	@Override
	public Process launch(String url, BrowserLaunchContext blc) throws IOException {
		Process proc;
		
		if (usePmLaunch(blc))
			proc = launchPm(url);
		else
			proc = super.launch(url, blc);

		return proc;
	}


	private static boolean launchWiperProcess() {
		try {
			File wiper = getWiperLocation();
			if (!wiper.exists()) {
				Debug.log.out("IePmLaunchSupport - could not find wiper process at " +
				              wiper);
				return false;
			}
			
			// launch process
			ProcessBuilder builder = new ProcessBuilder(wiper.getAbsolutePath(), "/low", "/quiet");
			builder.redirectErrorStream(true);
			
			// Output is drained on another thread while waitFor blocks, with stderr merged into
			// the same stream. Only exit code 0 counts as success.
			Process wiper_proc = builder.start();
			StreamUtils.asyncTransfer(wiper_proc.getInputStream(), System.out, 
					64, false);

			int rc = wiper_proc.waitFor();			
			if (rc != 0)
				Debug.log.out("IePmLaunchSupport - wiper exited with error code " + rc);
			
			return (rc == 0);
		}
		catch (Exception ex) {
			Debug.log.out("IePmLaunchSupport - error launching cache wiper", ex);
			return false;
		}
	}
	
	
	@Override
	protected void wipeInetCache() {
		super.wipeInetCache();
		// The wiper's result is ignored, because failures are already logged.
		launchWiperProcess();
	}

	
	public static void setWiperLocation(URL location) throws URISyntaxException {
		setWiperLocation(new File(location.toURI()));
	}

	public static synchronized void setWiperLocation(File location) {
		WIPER = location;
	}

	private static synchronized File getWiperLocation() throws URISyntaxException {
		// The resource is looked up relative to this class on first use. Both accessors lock the
		// class, so the nested setter call re-enters the same lock.
		if (WIPER == null) {
			URL url = IePmLaunchSupport.class.getResource(WIPER_EXE_NAME);
			setWiperLocation(url);
		}
		
		return WIPER;
	}

	
	private static File WIPER = null;
	public static final String WIPER_EXE_NAME = "InetWipe.exe";
}
