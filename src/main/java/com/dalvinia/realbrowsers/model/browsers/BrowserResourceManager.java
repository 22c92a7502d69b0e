package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Looks after the folders a browser virtual user gives its browser: a user profile folder for the
 * whole life of the virtual user, and a downloads folder that is emptied after each testcase run.
 * Both are set into the browser context, and deleted when the virtual user ends.
 */
public class BrowserResourceManager {

	public static BrowserResourceManager create(BrowserSpecification browser_spec, BrowserContext context) {
		return new BrowserResourceManager(browser_spec, context);
	}

	private BrowserResourceManager(BrowserSpecification browser_spec, BrowserContext context) {
		_browser_spec = browser_spec;
		_context = context;
	}

	/**
	 * Creates the folders of the virtual user.
	 */
	public void initializeVUResources() throws IOException {
		if (_root == null) {
			_root = Files.createTempDirectory("browser-vu-").toFile();
		}
		File profile = new File(_root, "profile");
		File downloads = new File(_root, "downloads");
		if (!profile.isDirectory() && !profile.mkdirs()) {
			throw new IOException("Unable to create the browser profile folder " + profile.getAbsolutePath());
		}
		if (!downloads.isDirectory() && !downloads.mkdirs()) {
			throw new IOException("Unable to create the downloads folder " + downloads.getAbsolutePath());
		}
		_context.setUserProfileLocation(profile);
		_context.setDownloadsFolder(downloads);
	}

	/**
	 * Deletes what the last testcase run downloaded.
	 */
	public void cleanupTestcaseResources() {
		File downloads = _context.getDownloadsFolder();
		if (downloads != null) {
			File[] files = downloads.listFiles();
			if (files != null) {
				for (File file : files) {
					delete(file);
				}
			}
		}
	}

	/**
	 * Deletes the folders of the virtual user. The browser must be closed.
	 */
	public void cleanupVUResources() {
		if (_root != null) {
			delete(_root);
			_root = null;
		}
		_context.setUserProfileLocation(null);
		_context.setDownloadsFolder(null);
	}

	private void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!file.delete() && file.exists()) {
			Debug.log.out("BrowserResourceManager - unable to delete " + file.getAbsolutePath() + " (" + _browser_spec.getDescription() + ")");
		}
	}

	private final BrowserSpecification _browser_spec;
	private final BrowserContext _context;
	private File _root;
}
