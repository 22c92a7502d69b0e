package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.param.DataSet;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.storage.RepositoryLockedException;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Repository backed by a TrainerFile on disk. While it is open, it holds an OS file lock on a
 * sibling ".lock" file.
 */
public class WptRepository implements Repository {

	// constructors ______________________________________________________ constructors
		
	public WptRepository() {}
	
	/**
	 * Starts with an empty TrainerFile; content is read only by open(). The no-arg constructor
	 * leaves _source null, so getFilePath, toString and locking fail until setSource is called.
	 */
	public WptRepository( File source ) {
		_source = source;
		_trainer_file = new TrainerFile();
	}
	
	public WptRepository(TrainerFile file) {
		_trainer_file = file;
	}
	
	/**
	 * The thread-local lets code running inside restoreFromDisk detect this load. The finally
	 * block clears it even if the read throws. The lock is taken only after a successful restore,
	 * so a failed read leaves no lock held.
	 */
	public void open(File file, FileInputProgressListener listener) throws IOException, ClassNotFoundException {
		_source = file;
		_trainer_file = new TrainerFile();
		
		// set up this repo to be grabbed during deserialization
		DESERIALIZATION_IN_PROGRESS.set(this);
		
		try {
			_trainer_file.restoreFromDisk(_source, listener);			
			
		} finally {
			// remove this repository from thread-local variable 		
			DESERIALIZATION_IN_PROGRESS.remove();			
		}
		
		
		lock();
	}
	
	/**
	 * Closed means _trainer_file is null. Most other methods dereference it and must only be
	 * called while the repository is open.
	 */
	public boolean isClosed() {
		if ( _trainer_file == null ) {
			return true;
		}
		
		return false;
	}

	// testcases _________________________________________________ testcases
	
	public List<HTTPTestCase> getTestcaseList() {
		// Builds a new list, so changes to the returned list do not affect the repository. The
		// cast requires every stored testcase to be an HTTPTestCase.
		ArrayList<HTTPTestCase> new_list = new ArrayList<HTTPTestCase>( _trainer_file.getTestCases().size() );
		Enumeration testcases = _trainer_file.getTestCases().elements();
		while (testcases.hasMoreElements()) {
			new_list.add( (HTTPTestCase) testcases.nextElement() );
		}
		return new_list;
	}
	
	public void addTestcase( HTTPTestCase testcase ) {
		_trainer_file.getTestCases().addElement( testcase );
		_listener.itemAdded(this, testcase);
	}
	
	@Override
	public void addTestcase(ITestcase testcase) {
		// Dispatches on runtime type. Other types are logged and ignored without throwing. A null
		// argument reaches the log line and throws NullPointerException.
		if (testcase instanceof HTTPTestCase) {
			addTestcase((HTTPTestCase) testcase);
			
		} else if (testcase instanceof SteppedTestcase) {
			addBrowserTestcase( (SteppedTestcase) testcase);
		
		} else {
			// unsupported testcase type: log it and go on
			Debug.log.out("WptRepository.addTestcase() - can't add testcase of type: " + testcase.getClass().getSimpleName());
		}
	}

	@Override
	public void removeTestcase(ITestcase testcase) {
		if (testcase instanceof HTTPTestCase) {
			removeTestcase((HTTPTestCase) testcase);
			
		} else if (testcase instanceof SteppedTestcase) {
			removeBrowserTestcase( (SteppedTestcase) testcase);
		
		} else {
			// unsupported testcase type: log it and go on
			Debug.log.out("WptRepository.removeTestcase() - can't remove testcase of type: " + testcase.getClass().getSimpleName());
		}
	}	
	
	public void removeTestcase( HTTPTestCase testcase ) {
		_trainer_file.getTestCases().removeElement( testcase );
		_listener.itemRemoved(this, testcase);
	}
	
	public HTTPTestCase getTestCase( String name ) {
		for (
			Enumeration testcases = _trainer_file.getTestCases().elements();
			testcases.hasMoreElements();
		) {
			HTTPTestCase tc = (HTTPTestCase) testcases.nextElement();
			if ( tc.getName().equals( name ) )
				return tc;
		}
		return null;
	}
	
	public void addReplay(HTTPTestCaseReplay replay) {
	}
	
	public void removeReplay(HTTPTestCaseReplay replay) {
	}
	
	@Override
	public BrowserTestcase getBrowserTestcase(String name) {
		for ( BrowserTestcase testcase : getBrowserTestcaseList() ) {
			if ( name.equals(testcase.getName() )) {
				return testcase;
			}
		}
		
		return null;
	}

	
	// browser testcases
	@Override
	public List<SteppedTestcase> getBrowserTestcaseList() {
		// Returned as TrainerFile supplies it, unlike getTestcaseList, which builds its own list.
		return _trainer_file.getBrowserTestcases();
	}

	@Override
	public void addBrowserTestcase(SteppedTestcase testcase) {
		_trainer_file.getBrowserTestcases().add(testcase);
		
		_listener.itemAdded(this, testcase);
	}

	@Override
	public void removeBrowserTestcase(SteppedTestcase testcase) {
		_trainer_file.getBrowserTestcases().remove(testcase);
		
		_listener.itemRemoved(this, testcase);
	}
	
	// datasets __________________________________________________ datasets
	
	public List<DataSet> getDatasetList() {
		ArrayList<DataSet> new_list = new ArrayList<DataSet>( _trainer_file.getParameters().size() );
		Enumeration datasets = _trainer_file.getParameters().elements(); 
		while (datasets.hasMoreElements()) {
			new_list.add( (DataSet) datasets.nextElement() );
		}
		return new_list;
	}
	
	public DataSet getDataset( String name ) {
		return _trainer_file.getParameters().getDataSet( name );
	}

	public void addDataset( DataSet dataset ) {
		// Adding a dataset that is already contained does nothing and fires no itemAdded event.
		// Profiles and testcases have no such check.
		if ( !_trainer_file.getParameters().contains( dataset ) ) {
			_trainer_file.getParameters().addParameters( dataset );
			_listener.itemAdded(this, dataset);
		}
	}	
	
	public void removeDataset( DataSet dataset ) {
		_trainer_file.getParameters().removeParameters( dataset );
		_listener.itemRemoved(this, dataset);
	}
	
	// loadtests __________________________________________ loadtests

	public LoadProfile getLoadtest( String name ) {
		return _trainer_file.getProfiles().getLoadProfile( name );
	}
	
	public List<LoadProfile> getProfileList() {
		ArrayList<LoadProfile> new_list = new ArrayList<LoadProfile>( _trainer_file.getProfiles().size() );
		Enumeration profiles = _trainer_file.getProfiles().elements();
		while (profiles.hasMoreElements()) {
			new_list.add( (LoadProfile) profiles.nextElement() );
		}
		return new_list;
	}
	
	public void addProfile( LoadProfile profile ) {
		_trainer_file.getProfiles().addElement( profile );
		_listener.itemAdded(this, profile);
	}

	public void removeProfile( LoadProfile profile ) {
		_trainer_file.getProfiles().removeElement( profile );
		_listener.itemRemoved(this, profile);
	}
	
	// load test results _________________________________________ load test results
	
	public LoadtestResult getTestResult(String name) {
		for ( LoadtestResult result : _trainer_file.getLoadtestResults() ) {
			if ( result.getName().equals(name) ) {
				return result;
			}
		}
		
		return null;
	}
	
	public List<LoadtestResult> getTestResultList() {
		return _trainer_file.getLoadtestResults();
	}

    public void addLoadtestResult(LoadtestResult result) {
    	_trainer_file.getLoadtestResults().add( result );
    	_listener.itemAdded(this, result);
    }
    
    public void removeLoadtestResult(LoadtestResult result) {
    	_trainer_file.getLoadtestResults().remove( result );
    	_listener.itemRemoved(this, result);
    }
    	
	
	// source file ____________________________________ source file
	
	public String getFilePath() {
		return _source.toString();
	}
	
	public String getShortName() {
		return _source.getName();
	}

	// close __________________________________________________ close
	
	public void close() {
		
		_trainer_file = null;

		unlock();
	}
	
	// locking ____________________________________________ locking

	private File getLockfile() {
		// The lock file sits beside the source, for example "tests.wpt" becomes "tests.wpt.lock".
		return new File( _source.getParentFile(), _source.getName() + ".lock" );
	}

	public void lock() throws IOException {
		final File lockfile = getLockfile();
		// The result is ignored because an existing lock file is acceptable; exclusion comes only
		// from tryLock below.
		lockfile.createNewFile();

		// This map is keyed by canonical path and stores an Exception whose stack trace records
		// where the lock was taken.
		if ( _who_locked_what.get(_source.getCanonicalPath()) != null ) {
			System.err.println("Oops. We already locked this file: ");
			_who_locked_what.get(_source.getCanonicalPath()).printStackTrace();
			// A second descriptor on the lock file would, once closed, drop the lock this JVM holds.
			throw new RepositoryLockedException();
		}

		final RandomAccessFile raf = new RandomAccessFile(lockfile, "rw");
		final FileChannel lockfile_channel = raf.getChannel();

		try {
			// tryLock returns null when another process holds the lock and throws
			// OverlappingFileLockException when this JVM already holds it. Both cases surface as
			// RepositoryLockedException.
			_file_lock = lockfile_channel.tryLock();
			if (_file_lock == null) {
				// somebody somwhere else has the file
				raf.close();
				throw new RepositoryLockedException();
			} else {
				_who_locked_what.put( _source.getCanonicalPath(), new Exception() );
			}
		} catch (final OverlappingFileLockException e) {
			// the lock is already held within this JVM
			throw new RepositoryLockedException( e );
		}

		
		return;
	}
	
	public void unlock() {
		// Returning early when no lock is held makes close() harmless on a repository that was
		// never locked.
		if ( _file_lock == null) {
			return;
		}
		try {
			// Steps run in order: release, close the channel, delete the file, then clear state.
			// The first failure is logged and swallowed, skipping the rest, so _file_lock can stay
			// non-null.
			_file_lock.release();
			_file_lock.channel().close();
			getLockfile().delete();
			_file_lock = null;
			
			_who_locked_what.remove( _source.getCanonicalPath() );
			
		} catch ( Throwable e ) {
			Debug.log.out("Failed to release lockfile - ", e );
		}
	}
	
	// saving ________________________________________ saving
	
	public File getSource() {
		return _source;
	}
	
	public void save() throws IOException {
		save( _source );
	}

	public void save( File file ) throws IOException, FileNotFoundException {
		new WptRepositorySaveOperation( this, file, /* listener= */ null, /* runtime= */ null ).saveAndNotify();
	}
	
	/**
	 * Saves the catalog using {@link TrainerFile}.
	 * Used by {@link WptRepositorySaveOperation}.
	 *  
	 * @param destination the file to save to
	 * @param listener progress listener
	 * @throws IOException
	 */
	protected void saveTrainerFile(File destination, iProcessListener listener) throws IOException {
		_trainer_file.saveToDisk( destination, listener );
	}

	// other methods ___________________________________________ other methods
	
	public void setSource( File source ) {
		if ( source == null ) {
			throw new NullPointerException("source");
		}
		_source = source;
	}
	
	// write mode
	public boolean setReadOnly( boolean readonly ) {
		// get old state
		final Boolean oldwritemode = _write_mode;

		// set new state
		_write_mode = !readonly;
		
		// calculate new state
		if ( oldwritemode == null ) {
			// No mode had been determined yet, so no change is reported.
			return false;
		} else {
			// Equal values mean the mode flipped: for example, old write mode true with readonly
			// true returns true.
			if ( oldwritemode.booleanValue() == readonly) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public boolean isWriteEnabled() {
		// An explicit setReadOnly value or an earlier check is reused; the file system is
		// consulted only once.
		if ( _write_mode != null) {
			return _write_mode.booleanValue();
		}
		
		boolean canWrite;
		try {
			// A missing file counts as writable, since saving creates it. A SecurityException
			// counts as not writable.
			canWrite = ( !_source.exists() || _source.canWrite() );
		} catch (SecurityException ex) {
			canWrite = false;
		}
		_write_mode = Boolean.valueOf( canWrite );
		return canWrite;
	}
	
	// save on shutdown close _____________________ save on shutdown close
	
	public boolean shouldSaveOnShutdownClose() {
		return _save_on_close;
	}
	
	public void setSaveOnShutdownClose(boolean save) {
		_save_on_close = save;
	}

	// version support_________________________________ version support
	
	public int getLastSavedFormatVersion() {
		return _trainer_file.getVersion();
	}
	
	public int getNextSaveFormatVersion() {
		return TrainerFile.getCurrentVersion();
	}
	
	// other methods ___________________________________________ other methods

	public String toString() {
		return getFilePath();
	}
	
	protected TrainerFile _trainer_file = new TrainerFile();

	protected File _source = null;
	
	private boolean _save_on_close = true;

	private Boolean _write_mode = null;

	private FileLock _file_lock = null;
	private static final HashMap<String, Exception> _who_locked_what = new HashMap<String, Exception>();

	// event support _________________________________________ event support
	
	public void addRepositoryListener(RepositoryListener listener) {
		_listener_manger.addTarget(listener);
	}

	public void removeRepositoryListener(RepositoryListener listener) {
		_listener_manger.removeTarget(listener);
	}	
	
	private MethodDispatcher _listener_manger = new MethodDispatcher(RepositoryListener.class);

	/**
	 * This field must stay declared after _listener_manger. Instance fields initialize in textual
	 * order, so moving it earlier would pass null to getImplementation.
	 */
	protected RepositoryListener _listener = (RepositoryListener) MethodDispatcher.getImplementation(_listener_manger);

	// constants _________________________________________ constants
	
	public static final String DEFAULT_FILE_EXTENSION = ".wpt";

	
	// repository creation _________________________________ repository creation
	
	/**
	 * open an existing {@link Repository}, reporting progress to the specified listener.
	 * 
	 * @param location: the location of the repository on disk
	 * @param listener: progress listener used while reading the file
	 * @return a new instance of {@link Repository}
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public static WptRepository openExistingRepository(File location, FileInputProgressListener listener) throws ClassNotFoundException, IOException {
		// create repository
		WptRepository repository = openExistingRepository(location);
		
		// open repository
		repository.open(location, listener);
		
		return repository;
	}
	
	/**
	 * create a {@link Repository} instance for an existing location, without opening it
	 * 
	 * @param location: the location of the repository on disk
	 * @return a new instance of {@link Repository}
	 */
	public static WptRepository openExistingRepository(File location) {
		// create repository
		WptRepository repository;
		// Both factory methods choose the subclass the same way and only construct the object;
		// nothing is read or locked here.
		if (ExtendedWptRepository.isExtendedRepository(location)) {
			repository = new ExtendedWptRepository(location);
			
		} else {
			repository = new WptRepository(location);
		}
		
		return repository;
	}

	/**
	 * creates a new instance of either {@link WptRepository}
	 * or {@link ExtendedWptRepository}, depending on the location
	 * 
	 * @param location: location of repository file on disk. does not need to exist
	 * @return instance of {@link WptRepository} or one of its subclasses
	 */
	public static WptRepository createNewRepository(File location) {
		// create repository
		WptRepository repository;
		if (ExtendedWptRepository.isExtendedRepository(location)) {
			repository = new ExtendedWptRepository(location);
			
		} else {
			repository = new WptRepository(location);
		}
		
		return repository;
	}
	
	public static File generateWptFilepathForTestResult(File folder, LoadtestResult result) {
		// The name comes from the start time in the default time zone, with its abbreviation. Two
		// results starting in the same second map to the same path.
		return new File(folder, (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-z").format(new Date(result.getStartTime()))) + DEFAULT_FILE_EXTENSION);
	}

	
	/**
	 * Holds the repository currently being deserialized on this thread.
	 */
	protected static final ThreadLocal<WptRepository> DESERIALIZATION_IN_PROGRESS = new ThreadLocal<WptRepository>();
	/**
	 * True only on a thread currently inside open() while restoreFromDisk runs.
	 */
	public static boolean isInRepositoryDeserialization() {
		if (DESERIALIZATION_IN_PROGRESS.get() != null) {
			return true;
		}
		
		return false;
	}
}
