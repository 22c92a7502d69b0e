package com.dalvinia.realbrowsers.model.browsers;

import com.dalvinia.net.http.ReplayMode;

import java.io.File;

/**
 * How a browser instance is to be started: the replay mode, the profile and downloads folders of
 * the virtual user (if any), and the recording extension to load (only when recording).
 */
public class BrowserContext {

	public BrowserContext() {
	}

	public ReplayMode getReplayMode() {
		return _replay_mode;
	}

	public void setReplayMode(ReplayMode replay_mode) {
		_replay_mode = replay_mode;
	}

	/**
	 * @return the folder for the browser's user profile, or null to let the browser use its own
	 */
	public File getUserProfileLocation() {
		return _user_profile_location;
	}

	public void setUserProfileLocation(File user_profile_location) {
		_user_profile_location = user_profile_location;
	}

	/**
	 * @return the folder of the recording extension to load, or null
	 */
	public String getRecordingExtensionPath() {
		return _recording_extension_path;
	}

	public void setRecordingExtensionPath(String recording_extension_path) {
		_recording_extension_path = recording_extension_path;
	}

	/**
	 * @return the folder that downloads go to, or null for the browser's default
	 */
	public File getDownloadsFolder() {
		return _downloads_folder;
	}

	public void setDownloadsFolder(File downloads_folder) {
		_downloads_folder = downloads_folder;
	}

	private ReplayMode _replay_mode;
	private File _user_profile_location;
	private String _recording_extension_path;
	private File _downloads_folder;
}
