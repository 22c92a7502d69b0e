/*
 * Keeps the in-memory list of installed licenses (PrivilegeSets), each backed by a .license file
 * in one folder, and answers privilege, tier, support and expiry questions from that list.
 * Licenses enter through loadPrivilegeSets at startup or through the import methods, which parse
 * and validate the bytes, save them under a unique file name, and then schedule background
 * validation and a daemon expiry thread. Removal paths (destroy, cancel, expire) drop sets from
 * the shared list, append to license.log and notify the disabled or expired listener. Disabled
 * events raised before a real listener is set are queued and handed over later. A static hook lets
 * an online subscription grant the top tier and remote engine access even without license files.
 */
package com.dalvinia.privilege;

import com.aldelix.crypto.Base64;
import com.aldelix.io.WPTFileUtilities;
import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.net.StreamUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jtools.crypto.DefaultJceProvider;
import jtools.jlm.model.SoftwareLicense;
import jtools.license.LicenseEvent;
import jtools.license.LicenseEventListener;
import jtools.license.LicenseMonitor;
import jtools.license.LicenseMonitorMemento;

/**
 * Registered as a LicenseEventListener by announce, so monitor conflict and terminate events come
 * back here and disable matching sets.
 */
public class PrivilegeManager implements LicenseEventListener, IPrivilegeManager {

    /**
     * Created lazily by getInstance and replaced wholesale by resetInstance; instances built
     * directly with a constructor are independent of it.
     */
    private static PrivilegeManager _instance = null;  
    private static final String LICENSE_FOLDER = "licenses"; 
    /**
     * Folder holding the saved .license files; null only for instances made with the no-argument
     * constructor.
     */
    private final SimpleFilePath _license_folder_path;

    public static final String LICENSE_SUFFIX = ".license";
    public static final String ZIP_LICENSE_SUFFIX = ".zip";

    /**
     * List order is load and import order; the "first" picks in getLoadTestPrivilegeSet and
     * getFunctionalTestPrivilegeSet, and tie-breaks in the greatest-version searches, depend on
     * it.
     */
    private ArrayList<PrivilegeSet> _priv_sets = new ArrayList<PrivilegeSet>(); 
    /**
     * When true, checkPrivilege and getLicenseValidationStatus deny every request before looking
     * at any set.
     */
    private boolean _disable_all = false;
    /**
     * Starts as a queueing dispatcher so disabled events raised before setLicenseDisabledListener
     * is called are kept and delivered later rather than dropped.
     */
    private volatile LicenseDisabledListener _disabled_listener = new PostponedLicenseDisabledDispatcher();
    /**
     * May be null; expireLicense notifies it only when set.
     */
    private volatile LicenseExpiredListener _expired_listener = null;
    /**
     * Null means no background validation is scheduled on load, import or replacement of the
     * validator.
     */
    private volatile LicenseValidator2 _validator = null;


    /**
     * A null folder is rejected at once, so every instance built here has a license folder for the
     * file-based methods.
     */
    public PrivilegeManager(SimpleFilePath license_folder) {
        if (license_folder == null) {
            throw new NullPointerException();
        }

        _license_folder_path = license_folder;
        try {
            // The provider object is created only for the effect of its constructor; a failure is
            // logged and construction continues.
            new DefaultJceProvider();
        } catch (Exception ex) {
            Debug.log.out("Unable to initialize preferred JCE provider", ex);
        }
    }

    /**
     * Exposes the current PrivilegeSets to anything which needs to check for specific privileges.
     */
    public Collection<PrivilegeSet> getPrivilegeSets() {
    	// The wrapper is a read-only view, so callers see later additions and removals but cannot
    	// change the list themselves.
    	return Collections.unmodifiableList(_priv_sets);
    }

    /**
     * Imports a license, replacing any installed license with the same serial.
     */
    public PrivilegeSet replacePrivilegeSet(ByteArrayBuffer content) throws LicenseException {
        // Passing true skips the duplicate-serial check and removes the old set with that serial
        // only after the new file is saved.
        return importPrivilegeSet(content, true);
    }
    
    public PrivilegeSet importPrivilegeSet(ByteArrayBuffer content) throws LicenseException {
        // Passing false makes an already-installed serial fail with
        // DuplicateLicenseImportException instead of replacing it.
        return importPrivilegeSet(content, false);
    }
    
    /**
     * Removes every set whose serial matches, using the iterator's remove so the list can shrink
     * during the loop; serial must not be null.
     */
    public void destroyPrivilegeSet(String serial) {
        for( Iterator<PrivilegeSet> it = _priv_sets.iterator(); it.hasNext(); ) {
            PrivilegeSet set = it.next();
            if( serial.equals(set.getSerial())) {
                // The reason passed on is null, so the license.log line for this path ends with
                // the text "null".
                destroy(null, set);
                it.remove();
            }
        }
    }

    // TODO: maybe put this stuff in PrivilegeSet
    private void destroy(String reason, PrivilegeSet set) {
        // Tells the set itself to destroy its license first, then records the removal in
        // license.log inside the license folder.
        set.destroy(reason);

        // write license removal to license.log
        PrintStream printer = null;
        try {
            // The second argument opens the log in append mode, so each destruction adds a line
            // and earlier entries are kept; getLicenseFolder creates the folder if it is missing.
            FileOutputStream outstream = new FileOutputStream(new File(getLicenseFolder(), "license.log"), true);
            printer = new PrintStream(outstream);
            printer.print(DateUtil.toTimeDateString(System.currentTimeMillis()));
            printer.print(" destroyed PrivilegeSet: ");
            printer.print(set.getSerial());
            printer.print(" (");
            printer.print(set.getSource().getFile().getName());
            printer.print(") because: ");
            printer.println(reason);
            // The current stack trace follows the log line so the code path that triggered the
            // removal can be traced from the file.
            printer.print(ThreadUtils.printCurrentStackTrace());
            printer.close();
        }
        catch( FileNotFoundException e ) {
            Debug.log.out("PrivilegeSet.destroy()", e);
        }
        finally {
            if(printer != null) {
                printer.close();
            }
        }

        // The extra debug output is written only when the filing debug property is on.
        if(DEBUG_FILING) {
            Debug.log.out("PrivilegeSet.destroy() - removed license "+set.getSerial(), new Exception());
        }
    }

    
    /**
     * Returns true only when the set exists, has an expiration date and that date is already past;
     * a permanent license or one not yet due is left in place.
     */
    public boolean expireLicense(String serial) {
        PrivilegeSet set = getPrivilegeSet(serial);
        if( set != null && set.getExpiration() != null && set.getExpiration().getTime() < System.currentTimeMillis() ) {
            // Removal goes through the shared instance from getInstance, and the listener below
            // receives the set object captured before removal.
            getInstance().destroyPrivilegeSet(serial);
            Debug.log.out("PrivilegeManager.expireLicense() - license "+serial+" has expired.");

            if( _expired_listener != null ) {
                _expired_listener.licenseExpired(set);
            }

            return true; // licenses expired
        } else return false; // licenses not expired
    }

    /**
     * returns the user identifier for the current session
     */
    public UUID getUserIdentifier() throws IdentifierLookupException {
        return UserIdentifier.getUserLicenseId();
    }

    /**
     * Disasociate the current user identifier from this mashine 
     * such that a new license session is created.
     * Note that this also removes all associated licenses!
     */
    public void resetUserIdentifier() throws IdentifierLookupException {
        // remove all licenses associated with this user
        UUID id = UserIdentifier.getUserLicenseId();
        // The identifier is read before wipeId runs, so sets tied to the old identifier can still
        // be matched and removed; each removal is logged with the reset reason text.
        Iterator<PrivilegeSet> sets = _priv_sets.iterator();
        int removed = 0;
        while( sets.hasNext() ) {
            PrivilegeSet set = sets.next();
            if( id.equals(set.getUserIdentifier()) ) {
                sets.remove();
                destroy(TextFactory.getText("PrivilegeManager.license_status_reset"), set);
                ++removed;
            }
        }
        // Reports how many sets were removed, e.g. two matching sets give a count of 2 in the
        // message.
        Debug.log.out(TextFactory.getText("PrivilegeManager.license_reset", new Object[] { Integer.valueOf(removed) }));

        // remove all id files so that a new ID is generated
        UserIdentifier.wipeId();
    }
    
    /**
     * creates a bundle of data to submit to the license server 
     */
    public ActivationBundle createActivationBundle(String serial) throws IdentifierLookupException, IOException {
        // The serial must name an installed set, since a null lookup result is passed straight to
        // the overload below.
        return createActivationBundle(getPrivilegeSet(serial));
    }

    public ActivationBundle createActivationBundle(PrivilegeSet license) throws IdentifierLookupException, IOException {
        // Packs the license's source file with the current user identifier, the operating-system
        // user name and the host name for submission to the license server.
        return new ActivationBundle(
            license.getSource().getFile(),
            UserIdentifier.getUserLicenseId().toString(),
            System.getProperty("user.name"),
            LicenseActivator.getHostName());
    }

    /**
     * Loads any number of licenses from the zip file
     * and adds the imported PrivilegeSets to the list.
     */
    private static void importZippedLicenses(IPrivilegeManager manager, File zipfile, List<PrivilegeSet> imported) throws LicenseException, IOException {
        // Keeps only one error to throw after all entries are tried, so good licenses in the same
        // archive are still imported into the caller's list.
        LicenseException le = null;
        ZipFile zipper = new ZipFile(zipfile);
        Enumeration<? extends ZipEntry> entries = zipper.entries();
        while( entries.hasMoreElements() ) {
            ZipEntry entry = entries.nextElement();
            // Entry names are lower-cased before the suffix test, so "A.LICENSE" is imported too;
            // other entries are ignored.
            if( entry != null && entry.getName().toLowerCase().endsWith(LICENSE_SUFFIX)) {
                // Reads exactly the entry's recorded size into a buffer and closes the entry
                // stream.
                ByteArrayBuffer content = StreamUtils.readAndClose((int) entry.getSize(), zipper.getInputStream(entry));

                // attempt to import each license, remembering one error to report
                // (a duplicate error takes precedence)
                try {
                    importLicense(manager, content, imported);
                } catch( DuplicateLicenseImportException dlie ) {
                    // A duplicate error replaces any earlier ordinary error, but a later ordinary
                    // error never replaces a duplicate, so the duplicate is what the caller sees.
                    if( !(le instanceof DuplicateLicenseImportException) ) {
                        le = dlie;
                    }
                } catch( LicenseException ex ) {
                    if( le == null ) {
                        le = ex;
                    }
                }
            }
        }
        // The archive is closed before any remembered error is thrown.
        zipper.close();

        if( le != null )
            throw le;
    }

    private static void importTextLicense(IPrivilegeManager manager, File txtfile, List<PrivilegeSet> imported) throws LicenseException, IOException {
                // The text file holds Base64, which is decoded to the binary license bytes before
                // the shared import path.
                importLicense(manager, new ByteArrayBuffer(Base64.decode(FileUtilities.loadTextFile(txtfile))), imported);      
    }

    private static void importBinaryLicense(IPrivilegeManager manager, File binfile, List<PrivilegeSet> imported) throws LicenseException, IOException {
                // The whole file is read as raw license bytes.
                importLicense(manager, new ByteArrayBuffer(FileUtilities.loadFile(binfile)), imported);
    }

    /**
     * Calls the manager's non-replacing import, so an existing serial raises a duplicate error
     * here; a null result is simply not added to the list.
     */
    private static void importLicense(IPrivilegeManager manager, ByteArrayBuffer content, List<PrivilegeSet> imported) throws LicenseException, RemoteException {
        try {
            PrivilegeSet set = manager.importPrivilegeSet(content);
            if(set != null) {
                imported.add(set);
            }
        } catch( DuplicateLicenseImportException dlie ) {
            // Attaches the bytes that failed as a duplicate, so a caller catching the exception
            // holds the content needed for a replacing import.
            dlie.setReplacementLicenseContent(content);
            throw dlie;
        }
    }

    /**
     * Imports the provided license file, which can be a binary file ( .license ), a
     * text file ( .txt ) or a zip file.   The text file should contain Base 64 encoded
     * text which itself contains an encoded LICENSE file.  This allows easy importing of the
     * file via multilingual copy and paste operations.
     *
     * @param file the license file to import
     * @returns the PrivilegeSets for the licenses contained within the file
     */
    public static List<PrivilegeSet> importPrivilegeSet(IPrivilegeManager manager, File file) throws LicenseException, IOException {
        // The suffix test is case-insensitive: ".ZIP" goes to the zip reader, ".txt" to the Base64
        // reader, and every other name, ".license" included, is read as binary.
        List<PrivilegeSet> privs = new LinkedList<PrivilegeSet>();

        String filename = file.getName().toLowerCase();
        if( filename.endsWith(ZIP_LICENSE_SUFFIX) ) {
            importZippedLicenses(manager, file, privs);
        } else if( filename.endsWith(".txt") ) {
            importTextLicense(manager, file, privs);
        } else {
            importBinaryLicense(manager, file, privs);
        }

        return privs;
    }

    public File getLicenseFolder() {
        // Creates the folder and any missing parents on first use, so callers can write files into
        // it directly.
        File folder = _license_folder_path.getFile();

        if(!folder.exists()) {
            folder.mkdirs();
        }

        return folder;
    }

    public void loadPrivilegeSets() {
        // Called first to make sure the folder exists before its children are listed.
        getLicenseFolder();
        Collection<SimpleFilePath> license_files = new LinkedList<SimpleFilePath>();
        // Only direct files ending in .license are collected; anything else in the folder is
        // skipped.
        FilePath.addChildren(_license_folder_path, new SuffixFilter(LICENSE_SUFFIX), license_files);
        for( SimpleFilePath file : license_files ) {
            // A file that fails to parse comes back as null and is skipped by addPrivilegeSet
            // without stopping the loop.
            PrivilegeSet set = readPrivilegeSet(file);
            // An expiry thread is started only for sets actually added to the list.
            if( addPrivilegeSet(set) ) {
                scheduleLicenseExpirer(set);
            }
        }

        // The field is read once into a local so a concurrent setLicenseValidator call cannot swap
        // it between the null check and the call; startup validation runs with no delay.
        LicenseValidator2 validator = _validator;
        if( validator != null ) {
            validator.scheduleBackgroundValidation(getPrivilegeSets(), Duration.NO_DELAY);
        }
    }

    public void scheduleLicenseExpirer(PrivilegeSet set) {
        // Permanent licenses have no expiration, so no thread is created for them.
        if( set.getExpiration() != null ) {
            Thread thread = new Thread(new LicenseExpirer(set));
            // Daemon threads do not keep the JVM running, so pending expiry waits never block
            // shutdown.
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Waits until the license expiration (at least one minute) and then expires the license.
     */
    class LicenseExpirer implements Runnable {
        String _serial;
        Date _expiration;

        /**
         * Serial and date are copied at construction; the thread later looks the set up again by
         * serial.
         */
        LicenseExpirer(PrivilegeSet set) {
            _serial = set.getSerial();
            _expiration = set.getExpiration();
        }

        public void run() {
            if( _expiration == null ) {
                return;
            }
            try {
                // Sleeps at least 65 seconds: an expiration 10 seconds away still waits 60000 +
                // 5000 ms, while one two hours away waits 7,200,000 + 5000 ms.
                long how_long = _expiration.getTime() - System.currentTimeMillis();
                how_long = Math.max(how_long, 60000L);
                Thread.sleep(how_long + 5000L);
                // The extra five seconds past the expiration let expireLicense's "already past"
                // test pass; the mode notice is sent before the set is removed.
                ApplicationMode.getInstance().notifyNewMode();
                PrivilegeManager.this.expireLicense(_serial);
            } catch( InterruptedException e ) {
            }
        }
    }

    /**
     * A null from readPrivilegeSet returns false so the caller starts no expiry thread for it.
     */
    private boolean addPrivilegeSet(PrivilegeSet set) {
        if( set == null )
            return false;

        try {
            validatePrivilegeSet(set);
        } catch( LicenseException le ) {
            // A set failing activation checks is disabled, not destroyed, and still added below so
            // it stays listed with its disabled state.
            cancelPrivileges(le.getMessage(), set, false, le);
        }

        // ArrayList.add always returns true, so any non-null set counts as added.
        return _priv_sets.add(set);
    }

    private static void validatePrivilegeSet(PrivilegeSet set) throws LicenseException {
        try {
            // Rejects a license already activated on another workstation, naming the user and host
            // recorded in it.
            if( UserIdentifier.isActivatedOnDifferentWorkstation(set) ) {
                throw new LicenseException(TextFactory.getText("PrivilegeManager.license_already_activated", new Object[] { set.getActivatedUserName(), set.getActivatedHostName() }));
            }
        } catch( IdentifierLookupException ile ) {
            // A failure to look up the local identifier is turned into a LicenseException so
            // callers handle only one exception type.
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_verify_activation", new Object[] { ile.getLocalizedMessage(), ile }));
        }
    }

    /**
     * Read once when the class loads; turns on the extra filing log lines in read, import and
     * destroy.
     */
    public static boolean DEBUG_FILING = DebugProperties.getDebugState("PrivilegeManager.filing");
    /**
     * Announcement failures are logged only when this is true; otherwise they pass silently.
     */
    public static boolean _debug_on_announce_failure = false;

    public static PrivilegeSet readPrivilegeSet(SimpleFilePath path) {
        try {
            // Any failure, including a bad or unreadable file, is logged and turned into a null
            // result instead of an exception.
            File f = path.getFile();
            if(DEBUG_FILING) {
                Debug.log.out("PrivilegeManager.readPrivilegeSet: loading privileges from "+f.getAbsolutePath());
            }

            return PrivilegeSet.fromLicenseFile(path);
        }
        catch( Exception e ) {
            Debug.log.out("PrivilegeManager.readPrivilegeSet() - ",e);
            return null;
        }
    }

    public static Properties readProperties( InputStream instream ) throws IOException, ClassNotFoundException
    {
        // Streams that are not already buffered get a 1024-byte buffer before being handed to the
        // license parser.
        if(!(instream instanceof BufferedInputStream)) {
            instream = new BufferedInputStream(instream, 1024);
        }

    	// The license is decoded with the two keys held by PrivilegeSet; parse failures come out
    	// as the declared exceptions.
    	SoftwareLicense license = SoftwareLicense.createSoftwareLicense( PrivilegeSet._pk, PrivilegeSet._ek, instream);

        instream.close();
        
        // Only the decoded properties are returned; the caller builds the PrivilegeSet from them.
        return license.getLicenseProperties();
    }

    public void loadPrivilegeSet( Properties privs ) throws ParseException
    {
        // Unlike the import path, this adds the set without validation, file storage, background
        // validation or an expiry thread.
        PrivilegeSet set = new PrivilegeSet(privs);

        _priv_sets.add(set);
    }

    public void announce(LicenseMonitor monitor) throws IOException {
        // Registers first so events answering this announcement reach this object.
        monitor.addLicenseEventListener(this);

        ArrayList<LicenseMonitorMemento> serials = new ArrayList<LicenseMonitorMemento>(_priv_sets.size());

        String hostname;
        try {
            // The local IP address text is sent as the host; if it cannot be resolved, "localhost"
            // is sent instead.
            hostname = InetAddress.getLocalHost().getHostAddress();
        } catch( UnknownHostException uhe ) {
            Debug.log.out("Unable to determine hostname");
            hostname = "localhost";
        }
        for(PrivilegeSet set : _priv_sets) {
            // Deactivated sets are left out of the announcement.
            if( set.isDeactivated() ) {
                continue;
            }
            // The final flag is true for site and demo licenses and false for all others.
            serials.add(new LicenseMonitorMemento( "CONTROLLER", hostname, "0", set.getSerial(), set.isSite() || set.isDemo()));
        }

        // All mementos are added before one announcement is sent for the whole batch.
        monitor.addMementos(serials);
        monitor.sendAnnouncement();
    }
  
    /**
     * Returns the live list iterator, so its remove call changes the installed sets directly.
     */
    public Iterator<PrivilegeSet> listPrivilegeSets() {return _priv_sets.iterator(); }
    public int getNumberPrivilegeSets() { return _priv_sets.size(); } 
    /**
     * First match in list order wins; serial must not be null.
     */
    public PrivilegeSet getPrivilegeSet(String serial) {
        for( PrivilegeSet set : _priv_sets ) {
            if( serial.equals(set.getSerial()) )
                return set;
        }
        return null;
    }
    /**
     * Indexes follow list order; an index outside 0 to size-1 throws.
     */
    public PrivilegeSet getPrivilegeSet( int index ) { return (PrivilegeSet)_priv_sets.get(index); }

    /** Method called by LoadTest and other features that need privilege checking.
      **/
    public DetailedError checkPrivilege( String name, int version, boolean for_dynamic_testcases ) {

        // Checks run in a fixed order and the first failure decides the code in the returned
        // denial; a null result means the privilege is granted.
        if( _disable_all ) {
            return new PrivilegeDeniedError( 5, Privileges.getPrivilegeDescription(name));
        }

        if( _priv_sets.size() == 0) {
            return new PrivilegeDeniedError( 0, Privileges.getPrivilegeDescription(name));
        }

        // With for_dynamic_testcases, only sets that also hold the "dynamic" privilege are
        // considered.
        Privilege priv = getGreatestPrivilege(name, for_dynamic_testcases);

        if( priv == null ) {
            return new PrivilegeDeniedError( 1, Privileges.getPrivilegeDescription(name));
        }
        else if( !priv.isEnabled() ) {
            return new PrivilegeDeniedError( 4, Privileges.getPrivilegeDescription(name));            
        }
        else if( priv.getVersion() < version ) {
            return new PrivilegeDeniedError( 2, Privileges.getPrivilegeDescription(name));
        } else if( priv.getMininumVersion() > version ) {
            return new PrivilegeDeniedError( 6, Privileges.getPrivilegeDescription(name));
        }
        else if( priv.isExpired() ) {
            return new PrivilegeDeniedError( 3, Privileges.getPrivilegeDescription(name));
        } else if( priv.isDeactivated() ) {
            return new PrivilegeDeniedError( 8, Privileges.getPrivilegeDescription(name));
        }

        // Reaching here means the best privilege is enabled, in version range, unexpired and
        // active.
        return null;
    }
    
    /**
     * Get the current license validation status for the given privilege name.
     * Used to provide clearer diagnostic messages when license validation fails.
     * 
     * @param privilegeName the name of the privilege to check
     * @param targetVersion the version the running distribution operates on
     * @return the specific failure reason, or VALID if the license is valid
     */
    public LicenseValidationStatus getLicenseValidationStatus(String privilegeName, int targetVersion) {
        // Follows the same order as checkPrivilege but never limits to dynamic sets and reports
        // named statuses instead of codes.
        if (_disable_all) {
            return LicenseValidationStatus.DISABLED;
        }
        
        if (_priv_sets.size() == 0) {
            return LicenseValidationStatus.NO_LICENSE;
        }
        
        Privilege priv = getGreatestPrivilege(privilegeName, false);
        
        if (priv == null) {
            return LicenseValidationStatus.NO_LICENSE;
        }
        else if (!priv.isEnabled()) {
            // Both a disabled privilege and a deactivated one report DEACTIVATED.
            return LicenseValidationStatus.DEACTIVATED;
        }
        else if (priv.getVersion() < targetVersion) {
            return LicenseValidationStatus.VERSION_OBSOLETE;
        }
        else if (priv.getMininumVersion() > targetVersion) {
            return LicenseValidationStatus.VERSION_TOO_NEW;
        }
        else if (priv.isExpired()) {
            return LicenseValidationStatus.EXPIRED;
        }
        else if (priv.isDeactivated()) {
            return LicenseValidationStatus.DEACTIVATED;
        }
        
        return LicenseValidationStatus.VALID;
    }

    /**
     * Checks whether at least one privilege set contains a version greater
     * than or equal to the next minor version of this Web Performance Center.
     */
	private static final int MINOR_VERSION_INCREMENT = 1000;
	public boolean hasNextVersionLicense() {
		// Adds 1000 to the current version: with current 5000 a set needs version 6000 or higher;
		// the loop stops at the first such set.
		int version = CurrentLicenseVersion.get() + MINOR_VERSION_INCREMENT;
		for (PrivilegeSet set : _priv_sets) {
			int set_version = set.getVersion();
			if (set_version >= version) {
				return true;
			}			
		}
		return false;
	}

    //--- Licensing Status ---//
    
    /**
        * Returns the privilege object with the greatest valid
        * version for the requested privilege
        */
    public Privilege  getGreatestPrivilege( String name, boolean for_dynamic_testcases)
    {
        // Tracks two candidates separately so a valid privilege always beats an invalid one
        // whatever their versions.
        Privilege privilege = null;
        Privilege expired_privilege = null;

        for( Iterator<PrivilegeSet> it = _priv_sets.iterator(); it.hasNext(); ) {
            PrivilegeSet set = it.next();
            Privilege p = set.getPrivilege( name );

            if(p != null) {
                // Sets without the "dynamic" privilege are skipped only when dynamic test cases
                // are requested.
                if(for_dynamic_testcases && (set.getPrivilege("dynamic") == null)) {
                    continue;
                }

                // Only a strictly higher version replaces a candidate, so equal versions keep the
                // earlier set's privilege.
                if( p.isValid() ) {
                    if( privilege == null) { // first valid priv
                        privilege = p;
                    }
                    else if( privilege.getVersion() < p.getVersion() ) {
                            privilege = p;
                    }
                } else {
                    if( expired_privilege == null) { // first invalid priv
                        expired_privilege = p;
                    }
                    else if( expired_privilege.getVersion() < p.getVersion() ) {
                            expired_privilege = p;
                    }
                }
            }
        }

        // With valid v3, invalid v5 and valid v4 the result is v4; with only invalid v2 and v5 it
        // is v5, letting callers report why it fails; null when no set has the name.
        return ( privilege != null )  ? privilege : expired_privilege;
    }


    /*
     * return a valid privilege set to use to check LoadTest privileges
     * 
     * NOTE: this does not return a PrivilegeSet w/ all the loadtest privileges.
     * 
     */
    public PrivilegeSet getValidLoadtestPrivilegeSet() {
        PrivilegeSet privilege_set = null;
        // Only sets whose "loadtest" privilege exists and is valid are considered.
        for (PrivilegeSet set : _priv_sets) {
            Privilege p = set.getPrivilege("loadtest");
            if (p == null) {
                continue;
            }

            if ( ! p.isValid()) {
                continue;
            }

            // A later set of higher set version replaces the current pick, and a set holding
            // "dynamic" replaces a pick that lacks it.
            if (privilege_set == null) {
                privilege_set = set;
            } else if (privilege_set.getVersion () < set.getVersion()) {
                privilege_set = set;
            }

            // always prefer dynamic PrivilegeSets
            if (privilege_set.getPrivilege("dynamic") == null &&
                set.getPrivilege("dynamic") != null) {

                privilege_set = set;
            }
        }
        return privilege_set;
    }


    public ArrayList<Privilege> getPrivileges( String name, boolean for_dynamic_testcases) {
        ArrayList<Privilege> privs = new ArrayList<Privilege>();

        for( Iterator<PrivilegeSet> it = _priv_sets.iterator(); it.hasNext(); ) {
            PrivilegeSet set = it.next();

            // Sets without "dynamic" are skipped when dynamic test cases are requested; the result
            // keeps list order and may be empty.
            if( for_dynamic_testcases && (set.getPrivilege("dynamic") == null) )
                continue;

            Privilege priv = set.getPrivilege(name);
            if(priv != null) {
                privs.add(priv);
            }
        }

        return privs;
    }

    /**
     * License summary types
     */
    public static final int LICENSE_SUMMARY_NONE = 0;
    public static final int LICENSE_SUMMARY_DEMO = 1;
    public static final int LICENSE_SUMMARY_LICENSED = 2;
    public static final int LICENSE_SUMMARY_LITE = 3;
    public static final int LICENSE_SUMMARY_STANDARD = 4;
    public static final int LICENSE_SUMMARY_PRO = 5;


    public static final String[] LICENSE_SUMMARY_NAMES 
            = {"free","demo","licensed","lite","standard","pro"};


    public int getLicenseSummaryType() {
        // An active online subscription entitlement reports the Pro tier,
        // even when no PrivilegeSets are installed.
        if (hasActiveOnlineEntitlement()) {
            // The online check runs first, so an active subscription reports PRO even with no
            // installed sets.
            return LICENSE_SUMMARY_PRO;
        }
        if ( _priv_sets.size() == 0 ) {
            return LICENSE_SUMMARY_DEMO;
        } else {
            // The only results produced are PRO and DEMO: an empty list gives DEMO, otherwise the
            // load-test privileges decide.
            if (getLoadTestPrivileges() != null) {
                return LICENSE_SUMMARY_PRO;
            } else {
                return LICENSE_SUMMARY_DEMO;
            }
        }
    }    

    public String getLicenseSummaryTypeDescription() {
        // Uses the summary constant as an array index, e.g. 5 gives "pro" and 1 gives "demo".
        return LICENSE_SUMMARY_NAMES[getLicenseSummaryType()];
    }

    // FIXME: merge Client code here
    public String getSummary() {
        // Numbering in the text starts at 1, while getPrivilegeSet is indexed from 0.
        StringBuffer buffer = new StringBuffer();
        int number_privileges = getNumberPrivilegeSets();

        for( int i = 0; i < number_privileges; i++ ) {
            PrivilegeSet set = getPrivilegeSet( i );
            buffer.append( "license #" );
            buffer.append( i+1 );
            buffer.append( "\n" );
            buffer.append( set.getLongSummary() );
            buffer.append( "\n" );
        }
        return buffer.toString();
    }

    public static  PrivilegeManager getInstance()  { 
        // The first call builds the manager on the "licenses" folder under the preferences folder
        // and loads its licenses before returning it.
        if (_instance == null) {
             _instance = new PrivilegeManager(new FilePath( WPTFileUtilities.PREFS_FOLDER_PATH, LICENSE_FOLDER) );
             _instance.loadPrivilegeSets();
        }
        return _instance;
    }

    public static void resetInstance(PrivilegeManager pm) {
        // Passing null makes the next getInstance build and load a fresh manager.
        _instance = pm;
    }

    /**
     * Removes the privilege set and destroys its license.
     */
    public void removePrivilegeSet(PrivilegeSet set, String reason) {
        // The license is destroyed and logged only if the set was actually in the list.
        if( _priv_sets.remove(set) ) {
            destroy(reason, set);
        }
    }


    /**
     * Parses, validates and duplicate-checks first, then saves the file, and only after a
     * successful save changes the in-memory list, so a failure before that point leaves installed
     * sets untouched.
     */
    private PrivilegeSet importPrivilegeSet(ByteArrayBuffer content, boolean replace) throws LicenseException {
        PrivilegeSet replacementset = null;

        // create a new privilege set object for this license
        try {
            // Any parse or construction failure is reported uniformly as an invalid-license
            // LicenseException.
            Properties lic_props = readProperties(ByteArrayBufferBlock.getInputStream(content));
            replacementset = new PrivilegeSet(lic_props);
        }
        catch( Exception e ) {
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_invalid_license"), e);
        }

        // In replace mode the debug message also names the file of the set about to be replaced.
        if(DEBUG_FILING) {
            String msg = "PrivilegeManager.importLicense() - importing license serial="+replacementset.getSerial();
            if( replace ) {
                SimpleFilePath src_path = null;
                PrivilegeSet set = getPrivilegeSet(replacementset.getSerial());
                if( set != null ) {
                    src_path = set.getSource();
                }
                if( src_path != null ) {
                    msg += ", and replacing file="+src_path.getFile().getAbsolutePath();
                }
            }
            Debug.log.out(msg);
        }

        // Activation on another workstation stops the import here, before any file is written.
        validatePrivilegeSet(replacementset);

        if( !replace ) {
            // don't allow dupes
            PrivilegeSet existing = getPrivilegeSet(replacementset.getSerial());
            if( existing != null ) {
                throw new DuplicateLicenseImportException(TextFactory.getText("PrivilegeManager.error_duplicate_license", new Object[] { replacementset.getSerial() }),
                                                          existing, replacementset);
            }
        }

        SimpleFilePath replacement_path;
        File target;
        FileOutputStream out;
        IOException rethrow;

        try {
            File license_folder = getLicenseFolder();
            // The file name is built from the serial and made unique within the license folder, so
            // a replacement never overwrites the old file before the old set is destroyed.
            replacement_path = new FilePath(_license_folder_path, FileUtilities.createUniqueFileName(replacementset.getSerial(), LICENSE_SUFFIX, new File[] {license_folder}));
            target = replacement_path.getFile();
            // If the chosen name already exists the import stops instead of overwriting another
            // file.
            if( target.exists() ) {
                // may have been created in between two calls to createUniqueFileName...
                throw new IOException("Filesystem would not assign unique name to unique file");
            }

            if(DEBUG_FILING) {
                Debug.log.out("PrivilegeManager.replaceLicense() - replacement license at "+target.getAbsolutePath());
            }

            out = new FileOutputStream(target);
            rethrow = null;
        } catch( IOException ioe ) {
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_generating_file"), ioe);
        }

        try {
            // Writes only the buffer's data length, not the whole backing array.
            out.write(content.peekByteArray(), 0, content.getDataLength());
        } catch( IOException ie ) {
            rethrow = ie;
        } finally {
            try {
                out.close();
            } catch( IOException ie ) {
                // A write error takes precedence over a later close error, so the first failure is
                // reported.
                if( rethrow == null ) {
                    rethrow = ie;
                }
            }
        }
        if( rethrow != null ) {
            // The partly written file is deleted before reporting so no broken license remains on
            // disk.
            target.delete();
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_saving_license"), rethrow);
        }

        // The set is tied to its new file before it is listed, so later destroy and logging calls
        // find the right file.
        replacementset.setSource(replacement_path);
        if( replace ) {          
          // Old sets with this serial are removed before the new set is added; adding first would
          // remove the new set too, since it shares the serial.
          destroyPrivilegeSet(replacementset.getSerial());
        }
        
        _priv_sets.add(replacementset);

        // schedule license validation
        LicenseValidator2 validator = _validator;
        if( validator != null ) {
            // Newly imported licenses are validated only after a 25-minute delay, unlike the
            // immediate validation at startup.
            validator.scheduleBackgroundValidation(Collections.singleton(replacementset), IMPORTED_LICENSE_VALIDATION_DELAY);
        }

        // Temporary licenses get an expiry thread; permanent ones are skipped inside
        // scheduleLicenseExpirer.
        scheduleLicenseExpirer(replacementset);

        // a new license has been imported, update application mode
        ApplicationMode.getInstance().notifyNewMode();

        return replacementset;
    }    

    public SupportStatus<SupportForm> getActiveSupportStatus() {
        return getBestSupportStatus(getPrivilegeSets());
    }

    // FIXME: all that a utility function belongs somewhere else
    public static SupportStatus<SupportForm> getBestSupportStatus(Collection<PrivilegeSet> privilege_sets) {
        // The baseline is COMMUNITY, or DEMO when there are no sets; any enabled set's status
        // replaces it only when strictly greater.
        SupportStatus<SupportForm> status = new SupportStatus(SupportForm.COMMUNITY, null, null);
        if( privilege_sets.size() == 0 ) {
            status = new SupportStatus(SupportForm.DEMO, null, null);
        }

        for( PrivilegeSet set : privilege_sets ) {
            // Disabled sets cannot raise the status.
            if( !set.isEnabled() )  {
                // disabled licenses don't count towards the support status
                continue;
            }

            SupportStatus<SupportForm> setstatus = set.getSupportStatus();
            // Equal statuses keep the earlier one, so the first best set in iteration order wins.
            if( setstatus.compareTo(status) > 0 ) {
                status = setstatus;
            }
        }

        return status;
    }    

    /**
     * Sets the listener notified when a license is disabled; events queued
     * by the previous listener are handed over to the new one.
     */
    public void setLicenseDisabledListener(LicenseDisabledListener listener) {
        // A null listener is rejected because the next listener swap calls replaceListener on the
        // current one.
        if( listener == null ) {
            throw new NullPointerException();
        }

        LicenseDisabledListener previous_listener;
        // The swap happens under the lock, then queued events are handed to the new listener
        // outside it.
        synchronized(this) {
            previous_listener = _disabled_listener;
            _disabled_listener = listener;
        }

        try {
            previous_listener.replaceListener(listener);
        } catch( RuntimeException re ) {
            // If the hand-over throws, the previous listener is restored and the exception is
            // passed on.
            _disabled_listener = previous_listener;
            throw re;
        }
    }

    public void setLicenseExpiredListener(LicenseExpiredListener listener) {
        // Null is allowed and means no one is notified on expiry.
        _expired_listener = listener;
    }

    public List<PrivilegeSet> getExpiringSupportLicenses() {
        ArrayList<PrivilegeSet> expiring_licenses = new ArrayList<PrivilegeSet>();
        long now = System.currentTimeMillis();
        // Thirty days in milliseconds, computed in long arithmetic: 2,592,000,000.
        long thirty_days = 1000l * 60 * 60 * 24 * 30;

        for( PrivilegeSet set : _priv_sets ) {
            // skip temporary licenses
            if( set.getExpiration() != null ) {
                continue;
            }

            // if no support expiration date is defined, skip
            Date expiration_date = set.getSupportExpiration();
            if( expiration_date == null ) {
                continue;
            }

            // Support ending in 10 days is listed; in 31 days or already past (negative) it is
            // not.
            long expires = expiration_date.getTime() - now;
            if( expires < thirty_days && expires >= 0 ) {  // ONLY products that expire in the next 30 days
                                                           // expires < 0 means the product has expired, no new
                                                           // force update dialog will be shown.
                expiring_licenses.add(set);
            }
        }

        return expiring_licenses;
    }
    
	/**
	 * Returns the soonest expiring temporary PrivilegeSet that has not yet expired.
	 * Returns <code>null</code> if no such PrivilegeSet exists.
	 */
	public PrivilegeSet getNextExpiringTemporaryLicense() {
		PrivilegeSet next = null;
		for (PrivilegeSet set : _priv_sets) {
			// support licenses are not relevant
			if (set.isSubscription()) {
				continue;
			}
			
			// skip lifetime licenses
			if (set.getExpiration() == null) {
                continue;
			}
			
			// skip licenses that are already expired
			if (set.getExpiration().getTime() < System.currentTimeMillis()) {
				continue;
			}

			if (next == null) {
				next = set;
			} else if (set.getExpiration().getTime() < next.getExpiration().getTime()) {
				next = set;
			}
		}
		
		return next;
	}

    /**
     * All license events arrive here, conflicting or not; no action is taken.
     */
    public void announceReceived(LicenseEvent e) {
        // NOTE: we get this event for ALL licenses irrespective of conflict
    }

    public void demoStarted(LicenseEvent e) {
    }

    public void demoConflictDiscovered(LicenseEvent e) {
    }

    /**
     * A conflict reported by the monitor disables or destroys every set with the reported serial.
     */
    public void conflictDiscovered( LicenseEvent e ) {
        disablePrivileges(e.getMemento());
    }

    /**
     * A terminate message is handled exactly like a conflict.
     */
    public void terminateReceived(LicenseEvent e) {
        LicenseMonitorMemento memento = e.getMemento();
        disablePrivileges(memento);
    }

    private void disablePrivileges(LicenseMonitorMemento memento) {
        for( PrivilegeSet set : _priv_sets ) {
            // The memento's license field is compared with each set's serial.
            if(set.getSerial().equals(memento.getLicense())) {

                synchronized(set) {
                    // A set already judged INVALID by validation is destroyed with no reason text;
                    // otherwise it is only disabled, with a reason naming the address that
                    // announced the same license.
                    boolean destroy = (set.getValidationStatus() == ValidationStatus.INVALID);
                    String reason = null;
                    if(!destroy) {
                        reason = TextFactory.getText("PrivilegeManager.license_broadcast_detected", new Object[] { memento.getAddress() });
                    }

                    cancelPrivileges(reason, set, destroy, null);
                    // The set is told of the conflict after cancellation, inside the same lock on
                    // the set.
                    set.notifyConflictDetected();
                }
            }
        }
    }

    public void cancelPrivileges( String message, PrivilegeSet set, boolean destroy, Exception trace ) {
 
        // Destroying removes the set from the list and deletes its license; disabling keeps it
        // listed.
        Debug.log.out("PrivilegeManager.cancelPrivileges(): cancelling "+set.getSerial()+", reason="+message);

        if( destroy ) {
            // A set no longer installed is left alone and no event is sent, so repeat calls do not
            // produce duplicate notifications.
            if( !set.isInstalled() ) {
                return;
            }

            _priv_sets.remove(set);
            destroy(message, set);
        }
        else {
            // An already disabled set is skipped for the same reason.
            if( !set.isEnabled() ) {
                return;
            }

            set.disable(message);
        }

        // Reaches whatever listener is current, which queues the event if no real listener has
        // been set yet.
        _disabled_listener.licenseDisabled(new LicenseDisabledEvent(message, set, trace));
    }

    public void licenseAnnouncementFailed( Exception announce_exception )
    {
        // The message is built and logged only when the debug flag is on.
        if(_debug_on_announce_failure) {
            String message = TextFactory.getText("PrivilegeManager.license_broadcast_failed", new Object[] { announce_exception.getLocalizedMessage() });
            Debug.log.out("PrivilegeManager.licenseAnnouncementFailed() - "+message);
        }
    }
    
    /**
     * Returns the installed PrivilegeSets that are currently valid.
     */
    private List<PrivilegeSet> getValidPrivilegeSets(){
        List<PrivilegeSet> licenses = new ArrayList<PrivilegeSet>();

        Iterator<PrivilegeSet> iter = _priv_sets.iterator();

        PrivilegeSet priv;
        while(iter.hasNext()) {
            priv = iter.next();

            // Sets failing any check in checkPrivilegeSet are left out.
            if( !checkPrivilegeSet(priv)) continue;
            licenses.add(priv);
        }        
        return licenses;        
    }
    
    public long numberOfValidLoadTesterLicenses() {
        // Counts valid sets allowing at least one load-test user, not users or agents.
        long agents = getPrivilegeSetsSupportingLoadTest().size();

        return agents;
    }

    /**
     * Returns the valid PrivilegeSets that allow at least one load test user.
     */
    private List<PrivilegeSet> getPrivilegeSetsSupportingLoadTest() {
        List<PrivilegeSet> result = new ArrayList<PrivilegeSet>();

        List<PrivilegeSet> privileges = getValidPrivilegeSets();

        for (PrivilegeSet privilege_set : privileges) {
            ILoadTestPrivileges loadTestPrivileges = LoadTestPrivileges.getLoadTestPrivileges(privilege_set);

            // A valid set with a maximum of zero users does not count as supporting load tests.
            if (loadTestPrivileges.getMaxUsers() > 0) {
                result.add(privilege_set);
            }
        }

        return result;
    }

    public static boolean showRealBrowserFeatures() {
        DetailedError rb_loadtest = PrivilegeManager.getInstance().checkPrivilege(
                "loadtestRB",
                CurrentLicenseVersion.get(),
                false);

        DetailedError qa_tester = PrivilegeManager.getInstance().checkPrivilege(
                "testsuite",
                CurrentLicenseVersion.get(),
                false);

        // Returns true when either privilege is granted; only when both checks deny does it return
        // false.
        return ((rb_loadtest != null) && (qa_tester != null)) ? false : true;
    }
    
    /**
     * returns the privilege set to use when checking loadtest priviliges
     * (the first valid PrivilegeSet that supports load testing)
     */
    public PrivilegeSet getLoadTestPrivilegeSet() {
        List<PrivilegeSet> sets = getPrivilegeSetsSupportingLoadTest();
        if (sets.size() > 0) {
            // The first supporting set in list order is used; no version comparison is made.
            return sets.get(0);
        } else {
            return null;
        }
    }


    public ILoadTestPrivileges getLoadTestPrivileges() {
        PrivilegeSet loadTestSet = getLoadTestPrivilegeSet();
        if (loadTestSet != null) {
            return LoadTestPrivileges.getLoadTestPrivileges(loadTestSet);
        } else {
            // Without a supporting set, demo-level load-test privileges are returned instead of
            // null.
            return LoadTestPrivileges.getDemoLoadTestPrivileges();
        }
    }

    private List<PrivilegeSet> getPrivilegeSetsSupportingFunctionalTest() {
        List<PrivilegeSet> result = new ArrayList<PrivilegeSet>();

        List<PrivilegeSet> privileges = getValidPrivilegeSets();

        for (PrivilegeSet privilege_set : privileges) {
            IFunctionalTestPrivileges functionalTestPrivileges 
                    = FunctionalTestPrivileges.getFunctionalTestPrivileges(privilege_set);

            // Only valid sets holding the test suite privilege qualify.
            if (functionalTestPrivileges.hasTestSuitePrivilege()) {
                result.add(privilege_set);
            }
        }

        return result;        
    }

    /**
     * returns the privilege set to use when checking functional test priviliges
     * (the first valid PrivilegeSet with the test suite privilege)
     */
    public PrivilegeSet getFunctionalTestPrivilegeSet() {
        List<PrivilegeSet> sets = getPrivilegeSetsSupportingFunctionalTest();
        if (sets.size() > 0) {
            return sets.get(0);
        } else {
            return null;
        }
    }

    public IFunctionalTestPrivileges getFunctionalTestPrivileges() {
        // Falls back to demo functional-test privileges when no valid set holds the test suite
        // privilege.
        if (getFunctionalTestPrivilegeSet() != null) {
            return FunctionalTestPrivileges.getFunctionalTestPrivileges(getFunctionalTestPrivilegeSet());
        } else {
            return FunctionalTestPrivileges.getDemoFunctionalTestPrivileges();
        }
    }

    /**
     * Returns whether the PrivilegeSet is enabled, current, unexpired and activated.
     */    
    private static boolean checkPrivilegeSet(PrivilegeSet priv) {

        // A set counts as valid only if it passes every check: enabled, not obsolete, not
        // restricted to future versions, unexpired and not deactivated.
        if( priv == null ) return false;
        if( !priv.isEnabled()) return false;
        if( priv.isObsolete() ) return false;
        if( priv.isFutureRestricted() ) return false;
        if( priv.isExpired() ) return false;
        if( priv.isDeactivated() ) return false;

        // It's a valid PrivilegeSet
        return true;
    }


    /**
     * Delay before background validation of a newly imported license; startup and validator
     * changes use no delay.
     */
    private static final Duration IMPORTED_LICENSE_VALIDATION_DELAY = new Duration(25, Duration.Unit.MINUTES);

    /**
     * Marker license name: the demo- prefix followed by a random GUID,
     * so it is not confused with a purchased license.
     */
    public static final String DEMO_LICENSE_PREFIX = "demo-";
    /**
     * A fresh random GUID is created each time the class loads, so the marker name differs between
     * runs.
     */
    public static final String DEMO_LICENSE = DEMO_LICENSE_PREFIX + UUID.randomUUID().toString();

    /**
     * Until a replacement listener exists it only queues events; once one is set, every new event
     * is queued and then drained straight to it.
     */
    public static class PostponedLicenseDisabledDispatcher
            implements LicenseDisabledListener  
    {

        public void licenseDisabled(LicenseDisabledEvent evt) {
            // The event is queued first, so it is delivered in order with any events already
            // waiting.
            _events.offer(evt);
            if( _replacement_listener != null ) { /* we have a replacement */
                replaceListener(_replacement_listener);
            }
        }

        public void replaceListener(LicenseDisabledListener listener) {
            _replacement_listener = listener;

            LicenseDisabledEvent evt;
            // Drains the queue in arrival order, delivering each event once to the given listener.
            while( (evt = _events.poll()) != null ) {
                listener.licenseDisabled(evt);
            }
        }

        /**
         * Volatile so an event raised on another thread sees the replacement set by
         * replaceListener.
         */
        private volatile LicenseDisabledListener _replacement_listener = null;
        /**
         * A concurrent queue lets events be added and drained from different threads without extra
         * locking.
         */
        private final Queue<LicenseDisabledEvent> _events = new ConcurrentLinkedQueue<LicenseDisabledEvent>();

    }

    public void setLicenseValidator(LicenseValidator2 validator) {
        // Setting a validator immediately validates every installed set; null stops future
        // scheduling.
        _validator = validator;
        if( validator != null ) {
            validator.scheduleBackgroundValidation(getPrivilegeSets(), Duration.NO_DELAY);
        }
    }

    // entry point for checking if user has remote engine privileges
    public boolean hasRemoteEnginePrivileges() {
        // Requires both .license files on disk and at least one valid set supporting load tests;
        // otherwise the online hook may still grant access.
        boolean hasLicenseFiles = hasActualLicenseFiles();
        long validLicenses = numberOfValidLoadTesterLicenses();

        Debug.log.out("[REMOTE ENGINE] hasRemoteEnginePrivileges check - hasLicenseFiles: " + hasLicenseFiles + ", validLicenses: " + validLicenses);
        boolean hasPrivileges = hasLicenseFiles && (validLicenses > 0);

        // Online subscription entitlement also grants remote engine access.
        if (!hasPrivileges) {
            // Read once into a local so the hook cannot change between the null test and the call.
            OnlineEntitlementCheck hook = _online_entitlement_check;
            if (hook != null && hook.hasActiveOnlineEntitlement()) {
                hasPrivileges = true;
            }
        }

        Debug.log.out("[REMOTE ENGINE] hasRemoteEnginePrivileges returning: " + hasPrivileges);
        return hasPrivileges;
    }

    // Hook through which online subscription entitlements are reported.
    public interface OnlineEntitlementCheck {
        boolean hasActiveOnlineEntitlement();
        /**
         * Implementations that do not override this report a limit of 0.
         */
        default int getOnlineVirtualUserLimit() { return 0; }
    }

    /**
     * Static, so the hook is shared by every PrivilegeManager instance, not only the singleton.
     */
    private static volatile OnlineEntitlementCheck _online_entitlement_check = null;

    public static void setOnlineEntitlementCheck(OnlineEntitlementCheck check) {
        _online_entitlement_check = check;
    }

    /**
     * Returns whether the registered online entitlement hook reports an active
     * subscription; false when no hook is registered.
     */
    public boolean hasActiveOnlineEntitlement() {
        OnlineEntitlementCheck hook = _online_entitlement_check;
        // Without a registered hook this reports false.
        if (hook != null && hook.hasActiveOnlineEntitlement()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the per-account max virtual users allowed by the online
     * subscription entitlement (0 if the hook is not registered).
     */
    public int getOnlineVirtualUserLimit() {
        OnlineEntitlementCheck hook = _online_entitlement_check;
        // Returns 0 both when no hook is registered and when the hook keeps the default.
        return hook == null ? 0 : hook.getOnlineVirtualUserLimit();
    }

    // check if remote engine privileges exist, and get the reason why if not
    public PrivilegeCheckResult checkRemoteEnginePrivileges() {
        boolean hasLicenseFiles = hasActualLicenseFiles();
        long validLicenses = numberOfValidLoadTesterLicenses();

        Debug.log.out("[REMOTE ENGINE] checkRemoteEnginePrivileges - hasLicenseFiles: " + hasLicenseFiles + ", validLicenses: " + validLicenses);

        // Same two-part rule as hasRemoteEnginePrivileges, but returns a result object that says
        // why access is refused.
        if (hasLicenseFiles && (validLicenses > 0)) {
            Debug.log.out("[REMOTE ENGINE] Access allowed - user has valid licenses");
            return PrivilegeCheckResult.allowed();
        }

        // Same hook check as hasRemoteEnginePrivileges()
        OnlineEntitlementCheck hook = _online_entitlement_check;
        if (hook != null && hook.hasActiveOnlineEntitlement()) {
            Debug.log.out("[REMOTE ENGINE] Access allowed - active online subscription entitlement");
            return PrivilegeCheckResult.allowed();
        }

        Debug.log.out("[REMOTE ENGINE] Access denied - user needs Pro license");
        return PrivilegeCheckResult.requiresSubscription();
    }

    public boolean hasActualLicenseFiles() {
        // Instances made with the no-argument constructor have no folder and always report false.
        if (_license_folder_path == null) {
            return false;
        }
        
        Collection<SimpleFilePath> license_files = new LinkedList<SimpleFilePath>();
        // Looks at files on disk rather than the loaded list, so a file that failed to parse still
        // counts.
        FilePath.addChildren(_license_folder_path, new SuffixFilter(".license"), license_files);
        return !license_files.isEmpty();
    }
    

    /**
     * Leaves the folder null and skips the JCE provider setup; methods that use the license folder
     * need an instance from the other constructor.
     */
    public PrivilegeManager() {
        _license_folder_path = null;
    }
}
