/*
 * Resolves preference files across an ordered chain of folders: the first folder is where files
 * are written, and the later folders supply fallback copies to read from. Each PreferenceFile
 * pairs a source URL with a destination in the first folder. The source comes from the first
 * fallback folder that holds the name, or is null when none does. listFiles scans the whole chain
 * with one shared filter so each name is listed once, and createUniqueFile makes a new empty file
 * in the first folder.
 */
package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class PreferenceFolder {

    public PreferenceFolder(String directory_name) {
        // The preferences location comes first, so it is the destination; the config location
        // serves only as a fallback source.
        _folder_chain = new File[] { new File(SystemProperties.getPreferencesFileLocation(), directory_name), new File(SystemProperties.getConfigFileLocation(), directory_name) };
    }

    /**
     * Throws IllegalArgumentException for an empty array or for any entry that is not an existing
     * directory. The array order sets priority, and element 0 becomes the destination folder.
     */
    public PreferenceFolder(File ... folders) {        
        if(folders.length == 0) {
            throw new IllegalArgumentException();
        }
        for(File folder : folders) {
            if(!folder.exists() || !folder.isDirectory()) {
                throw new IllegalArgumentException("Folder does not exist! This might be because your working directory is not set correctly.");
            }            
        }
        _folder_chain = folders;
    }

    public Collection<PreferenceFile> listFiles(String extension) {
        final FilenameFilter filter = createFilter(extension);
        final Collection<PreferenceFile> result = new ArrayList<>(15);
        // File.listFiles returns null for a folder that is missing or unreadable, hence the null
        // checks.
        File[] files = _folder_chain[0].listFiles(filter);
        if (files != null) {
            for(File f : files) {
                // Names found in the first folder still look for a source in the fallback folders.
                // With chain [prefs, config] and "a.xml" in both, this yields one entry with
                // source config/a.xml and destination prefs/a.xml. The filter then skips the
                // config copy in the loop below.
                result.add(getPreferenceFile(f.getName(), f));
            }
        }
        // files found only in the fallback folders get their destination in the first folder
        for(int src_folder = 1; src_folder < _folder_chain.length; src_folder++) {
            files = _folder_chain[src_folder].listFiles(filter);
            if (files != null) {
                for(File f : files) {               
                    final URL src = convert(f);
                    // A file whose URL cannot be formed is left out of the result.
                    if(src != null) {
                        final File dst = new File(_folder_chain[0], f.getName());
                        result.add(new PreferenceFile(src, dst));
                    }
                }
            }
        }
        return result;
    }

    public PreferenceFile getPreferenceFile(String file) {
        return getPreferenceFile(file, new File(_folder_chain[0], file));
    }

    private PreferenceFile getPreferenceFile(String file, File destination) {
        URL result = null;
        // Stops at the first fallback folder that holds the name. If convert fails there, result
        // stays null and the next folder is tried. A name found nowhere gives a PreferenceFile
        // with a null source.
        for(int chain = 1; chain < _folder_chain.length && result == null; chain++) {
            final File f = new File(_folder_chain[chain], file);
            if(f.exists()) {
                result = convert(f);
            }
        }
        return new PreferenceFile(result, destination);
    }

    private static URL convert(File f) {
        URL result = null;
        try {
            result = f.toURL();
        }
        catch(MalformedURLException mue) {
            Debug.log.out("PreferenceFolder.convert() - error resolving file " + f, mue);
        }
        return result;
    }

    protected FilenameFilter createFilter(String extension) {
        return new PreferenceFileFilter(extension);
    }

    public synchronized PreferenceFile createUniqueFile(String prefix_hint, String suffix) throws IOException {
        // The whole chain is passed to the name helper. createNewFile returns false when the file
        // already exists, which is turned into an IOException.
        final File child = new File(_folder_chain[0], FileUtilities.createUniqueFileName(prefix_hint, suffix, _folder_chain));
        final PreferenceFile pf = new PreferenceFile(null, child);
        pf.verifyPath();
        if(!child.createNewFile()) {
            throw new IOException("Unable to create file " + child);
        }
        return pf;
    }

    protected static class PreferenceFileFilter implements FilenameFilter {

        protected PreferenceFileFilter(String extension) {
            _extension = extension;
        }

        /**
         * A null extension accepts every name. The match is a plain suffix test, so "xml" also
         * matches "fooxml".
         */
        public boolean accept(File dir, String name) {
            if((_extension != null) && !name.endsWith(_extension)) {
                return false;
            }
            // accept each file name only once across the folder chain
            if(!_found.add(name)) {
                return false;
            }
            return true;
        }

        /**
         * Remembers every name accepted across all folders it scans, which is why createFilter
         * builds a fresh filter for each listFiles call. A reused filter would drop every name on
         * the second listing.
         */
        private final Set<String> _found = new HashSet<String>();
        protected final String _extension;
    }

    private final File[] _folder_chain;
}
