package com.aldelix.win32;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WindowsServices {

    /**
     * Called by WindowsSystem to indicate that system libraries were successfully loaded.
     * This is used by initialization code to determine whether Windows specific libraries were loaded.
     *
     * @param system WindowsSystem object signaling that system libraries were successfully loaded
     * @throws NullPointerException if null is passed
     */
    public static void systemLibrariesLoaded(WindowsSystem system) {
        if (system == null) {
            throw new NullPointerException();
        }
        lib_loaded = true;
        // getAndSet(false) lets only the first call start the summary, even if several calls come
        // in, possibly from different threads.
        if (EMIT_SUMMARY.getAndSet(false)) {
            emitSystemSummary();
        }
    }

    /**
     * Checks that the Windows system libraries have been loaded.
     *
     * @throws UnsatisfiedLinkError if called from non-Windows platform
     */
    public static void winInit() {
        if (lib_loaded) {
            return;
        }

        iSystem system = SystemFactory.getInstance().getSystem();
        if (!(system instanceof WindowsSystem)) {
            throw new UnsatisfiedLinkError("Non windows system");
        }

        // Getting a WindowsSystem is expected to have called systemLibrariesLoaded already, so the
        // flag must be set by this point.
        assert(lib_loaded) : "WindowsSystem loaded without indicating system libraries loaded";
    }

    /**
     * Volatile, so a flag set on the thread that loads the libraries is seen by winInit on any
     * other thread.
     */
    private volatile static boolean lib_loaded = false;

    /** Indicates whether system summary logging is requested */
    private final static AtomicBoolean EMIT_SUMMARY =
                                  new AtomicBoolean(
                                          DebugProperties.getDebugState("WindowsServices.emitSystemSummary"));

    public static void emitSystemSummary() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                SystemInfoGenerator gen = new SystemInfoGenerator(true, "+ComponentsNetAdapter+InternetSettings-IEFileVersions");
                gen.finish();
                File rpt_out = gen.getFile();
                // The file is null when MSInfo is not installed, the temp file could not be
                // created, or the launch failed.
                if (rpt_out == null) {
                    return;
                }
                Debug.log.importTextFile(rpt_out);
                // Removed as soon as it has been imported. deleteOnExit in the generator only
                // covers the case where this line is never reached.
                rpt_out.delete();
            }
        }, "Windows System Summary Creator");

        // The summary is best effort, so it runs at minimum priority and does not compete with the
        // rest of startup.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Launches the "system configuration"  utility (may be "system information", depending on utility implementation).
     * Warning: this is fairly advanced functionality, the majority of users will find
     * {@link #emitSystemSummary} function more usable.
     *
     * @return instance of {@link SystemInfoGenerator} class, which can be used to assess the status of
     * system configuration launch
     */
    public static SystemInfoGenerator startFullInfoGenerator() {
        return new SystemInfoGenerator(false, null);
    }

    /**
     * Helper class, designed to facilitate the launching of the "system configuration" utility.
     * The utility will be executed in the background, as requested, outputting the report in the file,
     * which can be deleted if not needed.
     */
    public static class SystemInfoGenerator {
        /**
         * Never throws. Any failure is logged and leaves _msinfo_proc null, so finish() returns at
         * once. A lookup failure also leaves getFile() null.
         */
        SystemInfoGenerator(boolean text, String categories) {
            List<String> commands = new ArrayList<String>(4);
            try {
                RegistryKey key =
                        RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey("SOFTWARE\\Microsoft\\Shared Tools\\MSInfo", 1);
                try {
                    // The registry Path value becomes the executable, so it must be the first
                    // element of the command list.
                    commands.add(key.resolveStringValue("Path"));
                } finally {
                    key.close();
                }
            } catch (IOException ex) {
                Debug.log.out("Unable to lookup installed location of MSInfo", ex);
                return;
            } catch (NoSuchElementException nsee) {
                Debug.log.out("System Configuration ommitted; MSInfo not installed");
                return;
            }

            try {
                String extension = ".nfo";
                // The extension matches the output switch chosen below: .txt for /report, .nfo for
                // /nfo.
                if (text) extension = ".txt";
                _generated = File.createTempFile("wpt", extension);
            } catch (IOException e) {
                Debug.log.out("Could not create temporary file holder for MSInfo");
                return;
            }

            // Backstop so an abandoned report is removed when the JVM exits.
            _generated.deleteOnExit();

            if (text) {
                commands.add("/report");
            } else {
                commands.add("/nfo");
            }

            try {
                // Passes an absolute path so the external tool writes exactly the file getFile()
                // returns. An IOException here is caught below like a launch failure.
                commands.add(_generated.getCanonicalPath());
                if (categories != null) {
                    commands.add("/categories");
                    commands.add(categories);
                }
                _msinfo_proc = new ProcessBuilder(commands).redirectErrorStream(true).start();
            } catch (Exception e) {
                Debug.log.out("Error launching MSInfo.", e);
                // Nulled so that getFile() reports the failure.
                _generated.delete();
                _generated = null;
            }
        }

        /**
         * Returns file handle into which system configuration utility is putting its output
         * @return File object pointing to output file, or null if error has occured
         */
        public File getFile() {
            return _generated;
        }

        /**
         * Explicitly deletes system summary file.
         * One can risk not finishing operation and not deleting the file until JVM terminates,
         * at which point the OS may leave the file behind should delete() fail.
         * In most cases, this can be ommitted once {@link #finish()} method returns.
         */
        public void deleteFile() {
            if (_generated != null)
                _generated.delete();
        }

        /**
         * Waits for system configuration utility to finish dumping the output to a file.
         * Deletes generated report on failure. Filling report is best effort, so
         * it is not a problem if the file is not in fact generated.
         */
        public void finish() {
            if (_msinfo_proc == null)
                return;
            try {
                // Blocks with no timeout until MSInfo exits.
                int rc = _msinfo_proc.waitFor();
                if (rc != 0) {
                    Debug.log.out("Error while running MSInfo. Exit code=" + rc);
                    deleteFile();
                    _generated = null;
                }
            } catch (InterruptedException ie) {
                Debug.log.out("Interrupted while waiting for MSInfo", ie);
                deleteFile();
                _generated = null;
            }
        }

        private File _generated = null;
        private Process _msinfo_proc = null;
    }
}
