/*
 * Singleton that derives the product mode from PrivilegeManager license state and turns it into
 * the window title. Mode is recomputed on every call rather than cached, so a license change shows
 * up the next time listeners are notified or a title is built.
 */
package com.dalvinia.privilege;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationMode
{
	public enum Mode
	{
		QATESTER,
		LOADTESTER,
		@Deprecated LITE,
		DEMO
	}
	
	
	private final List<ApplicationModeListener> _listeners = new CopyOnWriteArrayList<ApplicationModeListener>();
	private static final ApplicationMode INSTANCE = new ApplicationMode();

	private ApplicationMode() {}
	
	public static ApplicationMode getInstance()
	{
		return(INSTANCE);
	}
	
	/**
	 * LOADTESTER is granted by either a load-test privilege set or an active online entitlement.
	 * DEMO is always added, so the collection is never empty.
	 */
	private static Collection<Mode> getLicensedModes()
	{
		Collection<Mode> result=new ArrayList<Mode>();
		
		if (PrivilegeManager.getInstance().getLoadTestPrivilegeSet() != null	
				|| PrivilegeManager.getInstance().hasActiveOnlineEntitlement()) {
			result.add(Mode.LOADTESTER);
		}
		
		if (PrivilegeManager.getInstance().getFunctionalTestPrivilegeSet() != null)
		{
			result.add(Mode.QATESTER);
		}
		
		result.add(Mode.DEMO);
		
		return(Collections.unmodifiableCollection(result));
	}

	/**
	 * Fixed precedence of LOADTESTER, then QATESTER, then DEMO; a user holding both licenses gets
	 * LOADTESTER.
	 */
	public Mode getBestLicensedMode()
	{
		Collection<Mode> modes=getLicensedModes();
		
		if (modes.contains(Mode.LOADTESTER))
		{
			return(Mode.LOADTESTER);
		}
		
		if (modes.contains(Mode.QATESTER))
		{
			return(Mode.QATESTER);
		}
		
		return(Mode.DEMO);
	}
	
	/**
	 * Each listener triggers its own recomputation of the mode. The copy-on-write list lets
	 * listeners be added during notification without a ConcurrentModificationException; those
	 * additions are missed by the loop already running.
	 */
	public void notifyNewMode()
	{
		for (ApplicationModeListener listener : _listeners)
		{
			listener.modeChanged(getBestLicensedMode());
		}
	}
	
	public void addListener(ApplicationModeListener listener)
	{
		_listeners.add(listener);
	}
 
	public String getApplicationTitle() {
		Mode mode = ApplicationMode.getInstance().getBestLicensedMode();
		
		String versionStr = getVersionString();
		switch(mode) {
		case QATESTER:
			return "Web Performance QA Tester " + versionStr;
		case LOADTESTER:
			return "WPLoadTester " + versionStr;
		case LITE:
			return TextFactory.getText("WorkbenchTitleManager.lite_title");
		case DEMO:
			return "WPLoadTester " + versionStr + " - " + TextFactory.getText("Free_Edition");
		default:
			throw new RuntimeException("unreachable code");
		}
		
	}
	
	/**
	 * A null version or any exception yields an empty string, so the title degrades to
	 * "WPLoadTester " with a trailing space instead of failing.
	 */
	private String getVersionString() {
		try {
			Version version = SystemProperties.getInstance().getSoftwareVersion();
			return version == null ? "" : version.toString();
		} catch (Exception e) {
			return "";
		}
	}
	
}
