/*
 * Redirects an incoming file that would overwrite an existing file under a UtilsClasspath root
 * into a new temp file, then queues a Windows rename that moves the temp file over the original at
 * the next reboot. redirectIncomingFile decides whether to redirect and picks the temp name, and
 * registerRedirection appends the rename pair to the Session Manager registry key. A null return
 * leaves the incoming file at its usual local path.
 */
package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class OverwriteApplicationFilesOnRebootPolicy implements SerializableFile.FileRedirectionPolicy {

    public OverwriteApplicationFilesOnRebootPolicy() throws IOException {
    }

    /**
     * Returns null when the path's root is not a UtilsClasspath or the target does not exist yet,
     * since nothing is being replaced. Throws IOException when the remote side describes no
     * existing file, because only renames are queued here, not deletes.
     */
    public IFilePath redirectIncomingFile(IFilePath localpath, FileMetaInfo remoteinfo) throws IOException {
        final IFilePath root = getRoot(localpath);
        if (!(root instanceof UtilsClasspath)) {
            return null;
        }
        final File target_file = localpath.getFile();
        if (!target_file.exists()) {
            return null;
        }
        if (!remoteinfo.fromExistantFile()) {
            throw new IOException("delete on restart not supported at this time");
        }
        final String name = target_file.getName();
        // Splits at the last dot so the temp file keeps the extension: "app.jar" gives "app" and
        // ".jar", while "README" has no dot, so dot becomes 6 and the suffix is empty.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            dot = name.length();
        }
        final String prefix = name.substring(0, dot);
        final String suffix = name.substring(dot);
        FilePath upgrade_folder = null;
        final String upgrade_folder_name = SystemProperties.getInstance().getUpgradeFileTempFolder();
        // A null folder name leaves upgrade_folder null, and TempFilePath receives it that way.
        if (upgrade_folder_name != null) {
            upgrade_folder = new FilePath(upgrade_folder_name);
        }
        final TempFilePath newfilepath = new TempFilePath(prefix, suffix, false, upgrade_folder);
        registerRedirection(newfilepath.getFile(), target_file);
        return newfilepath;
    }

    // Queues a rename of source onto target, to be performed by Windows at the next reboot
    private void registerRedirection(File source, File target) throws IOException {
        ArrayList<String> active_redirections;
        try {
            // When the value is absent this throws NoSuchElementException and the list starts
            // empty; otherwise renames already pending are kept and this pair is added after them.
            active_redirections = _session_manager_key.getMultiStringValue(PARAM_PENDING_RENAME_OPERATIONS);
        } catch (NoSuchElementException nsee) {
            active_redirections = new ArrayList<>(2);
        }
        // Windows reads this value as source/destination pairs, so these two adds must stay
        // together and in this order. "\??\" marks NT paths, and "!" on the destination lets the
        // rename replace the existing file.
        active_redirections.add("\\??\\" + source.getCanonicalPath());
        active_redirections.add("!\\??\\" + target.getCanonicalPath());
        _session_manager_key.setMultiStringValue(PARAM_PENDING_RENAME_OPERATIONS, active_redirections);
    }

    // Follows the chain of base paths up to the root
    private static IFilePath getRoot(IFilePath path) {
        while (path instanceof FilePath) {
            path = ((FilePath) path)._base;
        }
        return path;
    }

    private final RegistryKey _session_manager_key = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey("SYSTEM\\CurrentControlSet\\Control\\Session Manager", 3);

    private static final String PARAM_PENDING_RENAME_OPERATIONS = "PendingFileRenameOperations";
}
