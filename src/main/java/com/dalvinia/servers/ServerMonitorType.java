/*
 * Lists the kinds of server monitor, marks which need a license, and maps each to a localized
 * display name through TextFactory keys.
 */
package com.dalvinia.servers;

import com.aldelix.util.TextFactory;

public enum ServerMonitorType {
	WP_BASIC,
	WP_ADVANCED,
	HTTP,
	WINDOWS_DIRECT,
	LEGACY,
	CLOUDWATCH;
	
	public boolean requiresLicense() {
		switch( this ) {
		case WP_ADVANCED:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * LEGACY and CLOUDWATCH have no case, so both keep the legacy text key.
	 */
	public String toLocalizedString() {
		String resource = "ServerMonitorType.legacy";
		
		switch( this ) {
		case WP_BASIC:
			resource = "ServerMonitorType.wp_basic";
			break;
		case WP_ADVANCED:
			resource = "ServerMonitorType.wp_advanced";
			break;
		case HTTP:
			resource = "ServerMonitorType.http";
			break;
		case WINDOWS_DIRECT:
			resource = "ServerMonitorType.windows";
			break;
		default:
			break;
		}
		
		return TextFactory.getText(resource);
	}
}
