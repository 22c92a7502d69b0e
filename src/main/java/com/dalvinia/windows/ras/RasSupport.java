package com.dalvinia.windows.ras;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.browser.WindowsProxySettings;
import com.aldelix.trainer.server.WindowsSystem;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.net.http.proxy.RemoteNetworkDescription;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RasSupport {
	
	public RasSupport(WindowsSystem system) {
	}
	
	public RasEntryName[] getDefaultEntryNames() throws IOException {
		return getEntryNamesByPath(null);
	}
	
	public RasEntryName[] getEntryNames(File phonebook) throws IOException {
		return getEntryNamesByPath(phonebook!=null? phonebook.getAbsolutePath() : null);
	}
	
	/**
	 * A null path selects the default user and system phonebooks.
	 */
	private static native RasEntryName[] getEntryNamesByPath(String phonebook) throws IOException; 

	public RasEntry getEntryProperties(File phonebook, String name) throws IOException {
		return getEntryProperties(phonebook!=null ? phonebook.getAbsolutePath() : null, name);
	}
	
	/**
	 * Retrieves settings for the specified phonebook entry.
	 * @param phonebook The absolute path name for the local phonebook file.  A value of <code>NULL</code> denotes the default user and system phonebook files. 
	 * @param name The name of the phonebook entry to look up.
	 * @return a RasEntry object that contains configuration information for a RAS entry.
	 * @throws IOException if there is a problem connecting or fetching the entry.
	 */
	private static native RasEntry getEntryProperties(String phonebook, String name) throws IOException; 
	
	public native RasConnection[] getActiveConnections() throws IOException;
	
	private final RemoteNetworkConfigurationLookup NETWORK_LOOKUP = new RemoteNetworkConfigurationLookup() {

		@Override
		public RemoteNetworkDescription getNetworkDescription(String id) throws IOException {
			// The cast picks the File overload; a bare null would be ambiguous between the File
			// and String versions. A null phonebook searches the default phonebooks.
			RasEntry entry = getEntryProperties((File)null, id);
			return toDescription(id, entry);
		}

		// One entry lookup per active connection, in connection order. Any failed lookup aborts
		// the whole list.
		@Override
		public List<RemoteNetworkDescription> getActiveNetworks() throws IOException {
			RasConnection[] connections = getActiveConnections();
			List<RemoteNetworkDescription> networks = new ArrayList<RemoteNetworkDescription>(connections.length);
			for(RasConnection rc : connections) {
				networks.add(toDescription(rc));
			}
			return networks;
		}

		// Looks the entry up in the phonebook the connection came from rather than in the
		// defaults.
		private RemoteNetworkDescription toDescription(RasConnection conn) throws IOException {
			String name = conn.getEntryName();
			RasEntry entry = getEntryProperties(conn.getPhonebook(), name);
			return toDescription(name, entry);
		}

		// options flag 0x10: remote default gateway; entry type 2: VPN
		private RemoteNetworkDescription toDescription(String name, RasEntry entry) {
			// The entry name serves as both the id and the display name.
			return new RemoteNetworkDescription(
				name, 
				name, 
				entry.getDeviceName(), 
				entry.getDeviceType(), 
				(entry.getOptions() & 0x10)==16, 
				entry.getType()==2);
		}

		@Override
		public BrowserProxySettings getProxySettings(String networkid) throws IOException {
			return WindowsProxySettings.readConnectionSettings(networkid);
		}
		
		
	};
	
	public RemoteNetworkConfigurationLookup getNetworkLookup() {
		return NETWORK_LOOKUP;
	}
	
}
