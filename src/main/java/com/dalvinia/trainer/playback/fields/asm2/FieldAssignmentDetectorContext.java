/*
 * Holds the detector configuration read from one preference folder and builds from it the
 * detectors that find and configure dynamic fields. Ignore lists, field-name equivalency rules and
 * custom detector .properties files are all read from that folder. The detector lists are loaded
 * lazily by loadDetectors on first use and kept in fields. The set and override methods can
 * replace those fields, or reset them to null to force a reload. getConfigurationDetector combines
 * built-in detectors with the rules from the files into one composite detector, and a graceful
 * flag decides whether configuration errors are thrown or only logged.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.asm2.soap.ReferenceDigestConfigurator;
import com.dalvinia.trainer.playback.fields.asm2.soap.SignatureValueAssignmentDetector;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class FieldAssignmentDetectorContext
{
	//#############################################################	
	private final PreferenceFolder _prefs;
	/**
	 * Built once by getParserConfiguration from the detectors loaded at that time; later changes
	 * to the detector lists do not reach it.
	 */
	private ParserRegistryConfiguration _parser_config;

	public FieldAssignmentDetectorContext(PreferenceFolder prefs)
	{
		// Graceful failures are off here, so errors in configuration files are thrown as
		// RuntimeException.
		this(prefs,false);
	}

	private FieldAssignmentDetectorContext(PreferenceFolder prefs, boolean graceful_failures)
	{
		// Rejects a null folder up front, as every loading method reads through _prefs.
		if (prefs == null)
			throw new NullPointerException();
		_prefs = prefs;
		_graceful_failures = graceful_failures;
	}
	
	public FieldAssignmentDetectorContext()
	{
		// Uses the relative dfc folder and turns on graceful failures, so bad configuration files
		// are logged and skipped rather than thrown.
		this(new PreferenceFolder(DEFAULT_CONFIG_FOLDER),true);
	}

	public FieldAssignmentDetectorContext(File testfolder)
	{
		// Reads preferences through the given test folder together with the dfc folder under the
		// system configuration location; failures are not graceful.
		this(new PreferenceFolder(testfolder,new File(SystemProperties.getConfigFileLocation(),DEFAULT_CONFIG_FOLDER)));
	}	
	
	//#############################################################	
	public static final String DEFAULT_CONFIG_FOLDER = "dfc";
	//#############################################################	
	
	//#############################################################	
	public Collection<PreferenceFile> getCustomDetectors()
	{
		// Each .properties file in the folder describes custom detector rules; loadDetectors reads
		// them in the order this collection returns.
		return _prefs.listFiles(".properties");
	}
	//#############################################################

	//#############################################################	
	public static final String IGNORED_FIELD_NAMES_FILE = "ignored_field_names.txt";	

	public static final String IGNORED_FIELD_VALUES_FILE = "ignored_field_values.txt";

	public void loadIgnoreSet(PreferenceFile file, Set<String> s)
	{
		// A file with no source leaves the set unchanged.
		URL source = file.getSource();
		if (source == null)
			return;
		try
		{
			// Lines are read as UTF-8. Each whole line, including surrounding blanks and empty
			// lines, becomes one entry, and repeated lines collapse in the set.
			LineNumberReader lnr = new LineNumberReader(StreamUtils.openTextStream(source.openConnection(),DEFAULT_CHARSET),2048);

			try
			{
				String next_name;
				while((next_name=lnr.readLine())!=null)
					s.add(next_name);
			}
			catch (IOException ex)
			{
				Debug.log.out("Error reading ignore list " + source + " on line " + lnr.getLineNumber(),ex);
				// In strict mode this throws, and the finally block still closes the reader.
				configFileError(source,ex);
			}
			finally
			{
				lnr.close();
			}
		}
		catch (IOException ex)
		{
			// Catches failures from opening the stream and from closing the reader.
			Debug.log.out("Error reading ignore list " + source,ex);
			configFileError(source,ex);
		}
	}

	public void saveIgnoreSet(PreferenceFile file, Set<String> ignored) throws IOException
	{
		// An empty list removes a removable file instead of writing it; if the delete fails, an
		// empty file is written below.
		if (ignored.isEmpty() && file.isRemovable())
		{
			if (file.deleteDestination())
				return;
		}
		
		// Entries are written one per line with the platform line separator, in the set's
		// iteration order; write errors propagate to the caller.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(file.openDestination(),DEFAULT_CHARSET));

		try
		{
			for (String s : ignored)
			{
				out.write(s);
				out.newLine();
			}
		}
		finally
		{
			out.close();
		}
	}

	public Set<String> getIgnoredFieldNames()
	{
		return getIgnoreSet(IGNORED_FIELD_NAMES_FILE);
	}

	public Set<String> getIgnoredFieldValues()
	{
		return getIgnoreSet(IGNORED_FIELD_VALUES_FILE);
	}

	private Set<String> getIgnoreSet(String filename)
	{
		// A fresh set is read from the file on each call; nothing is cached.
		Set<String> s = new HashSet<>();
		loadIgnoreSet(getPreferenceFile(filename),s);
		return s;
	}

	//#############################################################	
	public static final String DYNAMICALLY_NAMED_FIELDS_FILE = "DynamicFieldNames.txt";	

	public static final String FIELD_NAME_EQUIVALENCY_FILE = "FieldNameEquivalency.txt";

	private FieldNameEquivalencyContext _field_name_equivs;

	public FieldNameEquivalencyContext.Equivalency getEquivalencyContext(String family)
	{
		// A null family yields null without loading the rules.
		if (family == null)
			return null;

		return getEquivalencyContext().getEquivalencyFamily(family);
	}

	public FieldNameEquivalencyContext getEquivalencyContext()
	{
		if (_field_name_equivs == null)
		{
			// The field is set before loading, so after a failed load this instance stays in place
			// and later calls do not retry.
			_field_name_equivs = new FieldNameEquivalencyContext();

			try
			{
				// Read with the platform default charset. A missing file is not an error and
				// leaves the context with no rules.
				_field_name_equivs.loadRules(new InputStreamReader(getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE).openSource()));
			}
			catch (FileNotFoundException ignore)
			{
			}
			catch (IOException e)
			{
				configFileError(FIELD_NAME_EQUIVALENCY_FILE,e);
			}
		}

		return _field_name_equivs;
	}

	public void saveEquivalencyContext()
	{
		// Nothing is written unless the context was first created by getEquivalencyContext.
		if (_field_name_equivs != null)
		{
			try
			{
				OutputStream d = getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE).openDestination();
				try
				{
					Writer w = new OutputStreamWriter(d);
					_field_name_equivs.storeRules(w);
					// Flushing pushes the writer's buffered text into the stream before the
					// finally block closes it; closing d alone would drop that text.
					w.flush();
				}
				finally
				{
					d.close();
				}
			}
			catch (IOException e)
			{
				configFileError(FIELD_NAME_EQUIVALENCY_FILE,e);
			}
		}
	}
	//#############################################################
	
	//#############################################################	
	public PreferenceFile getPreferenceFile(String file_name)
	{
		return _prefs.getPreferenceFile(file_name);
	}

	public PreferenceFile createPreferenceFile(String name_hint) throws IOException
	{
		// The new file gets a unique name from the hint plus the .properties suffix, so
		// getCustomDetectors lists it on the next load.
		return _prefs.createUniqueFile(name_hint, ".properties");
	}
	//#############################################################	

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Null means not yet loaded; when loaded, custom detectors come first and the defaults last.
	 */
	private List<FieldAssignmentDetector> _assignment_detectors; 

	/**
	 * Null means not yet loaded; it may be a caller-supplied collection stored as given.
	 */
	private Collection<? extends FieldConfigurationDetector> _configuration_detectors;

	/**
	 * When true, configuration errors are logged instead of thrown, and the composite detectors
	 * receive the same flag.
	 */
	@SuppressWarnings("javadoc")
	private final boolean _graceful_failures;

	//#############################################################	
	private FieldAssignmentDetector getAssignmentDetector()
	{
		if (_assignment_detectors == null)
			loadDetectors();

		// With no detectors there is nothing to wrap. A single detector is returned as is only in
		// strict mode. With graceful failures, case 1 falls through, so one detector still yields
		// a composite that applies the flag.
		switch (_assignment_detectors.size())
		{
		case 0: return null;
		case 1: if (!_graceful_failures) return _assignment_detectors.get(0);
		}

		return new CompositeFieldAssignmentDetector(_assignment_detectors,_graceful_failures);
	}

	public FieldConfigurationDetector getConfigurationDetector()
	{
		return getConfigurationDetector(null);
	}

	private static FieldAssignmentDetector[] getDefaultAssignmentDetectors()
	{
		// New instances on every call; both callers append them after the custom detectors.
		return new FieldAssignmentDetector[] 
			{
			new FormFieldValueDetector(), 
			new QueryFieldValueDetector(), 
			new PathSegmentVariableDetector(), 
			new BearerTokenFieldDetector(), 
			new SignatureValueAssignmentDetector()
			};       
	}
	
	public List<FieldAssignmentDetector> peekAssignmentDetectorList()
	{
		// Returns the live list, so callers see and can change the stored detectors; after
		// overrideAssignmentDetector it is an immutable single-element list.
		if (_assignment_detectors == null)
			loadDetectors();
		return _assignment_detectors;
	}

	public List<FieldAssignmentDetector> getAssignmentDetectorList()
	{
		return Collections.unmodifiableList(peekAssignmentDetectorList());
	}

	public  FieldConfigurationDetector getConfigurationDetector(HTTPTestCase testcase)
	{
		// loadDetectors only builds the lists that are still null, so an overridden list is kept.
		if (_configuration_detectors == null)
			loadDetectors();

		FieldAssignmentDetector assignmentdetector = getAssignmentDetector(testcase);

		Collection<? extends FieldConfigurationDetector> configdetectors = _configuration_detectors;

		if (assignmentdetector != null)
		{
			// The assignment-based detector is appended last, after the built-in and custom
			// configuration detectors.
			List<FieldConfigurationDetector> detectors = new ArrayList<FieldConfigurationDetector>(configdetectors.size()+2);
			detectors.addAll(configdetectors);
			detectors.add(new FieldConfigurationViaAssignmentDetector(assignmentdetector));
			configdetectors = detectors;
		}

		return new CompositeFieldConfigurationDetector(configdetectors,_graceful_failures);
	}

	public FieldAssignmentDetector getAssignmentDetector(HTTPTestCase testcase)
	{
		if (_assignment_detectors == null)
			loadDetectors();

		// Same selection as the private overload: null for none, the lone detector in strict mode,
		// otherwise a composite.
		switch (_assignment_detectors.size())
		{
		case 0: return null;
		case 1: if (!_graceful_failures) return _assignment_detectors.get(0);
		}

		return new CompositeFieldAssignmentDetector(_assignment_detectors,_graceful_failures);
	}
	
	public static Collection<CustomFieldConfigurationRule> loadDetector(Properties props,FieldAssignmentDetectorContext context) throws RuntimeException
	{
		// The detector property picks the rule type; the checks run in order and the first match
		// wins. A missing or unknown type returns an empty collection, so the file adds nothing.
		String detector_type = props.getProperty("detector");

		Collection<CustomFieldConfigurationRule> rules = new ArrayList<CustomFieldConfigurationRule>();

		if (CookieDetector.isDetectorType(detector_type))
		{
			rules.add(new CookieDetector(props));
		}
		else if (HeaderToHeaderDetector.isDetectorType(detector_type))
		{
			rules.add(new HeaderToHeaderDetector(props));
		}
		else if (StringDelimitedDetector.isDetectorType(detector_type))
		{
			rules.add(new StringDelimitedDetector(props));
		}
		else if (VariableDelimitedDetector.isDetectorType(detector_type))
		{
			rules.add(new VariableDelimitedDetector(props));
		}
		else if (RegExAssignmentDetector.isDetectorType(detector_type))
		{
			// Regular-expression rules also receive this context.
			rules.add(new RegExAssignmentDetector(props,context));
		}
		else if (StickyRegExAssignmentDetector.isDetectorType(detector_type))
		{
			rules.add(new StickyRegExAssignmentDetector(props,context));
		}
		else if (DynamicPathSegmentDetector.isDetectorType(detector_type))
		{
			rules.add(new DynamicPathSegmentDetector(props));
		}
		else if (NamelessQueryParameterRedirectDetector.isDetectorType(detector_type))
		{
			rules.add(new NamelessQueryParameterRedirectDetector(props));
		}
		else if (FindXMLTagByNameAndAttributesDetector.isDetectorType(detector_type))
		{
			// This type yields two rules from the same properties, built with the flag set to true
			// and then to false.
			rules.add(FindXMLTagByNameAndAttributesDetector.makeDetector(true, props, context));
			rules.add(FindXMLTagByNameAndAttributesDetector.makeDetector(false, props, context));
		}
		else if (DynamicRegExAssignmentDetector.isDetectorType(detector_type))
		{
			rules.add(new DynamicRegExAssignmentDetector(props));
		}

		return rules;
	}

	public void setCustomAssignmentDetectors(FieldAssignmentDetector ... detectors)
	{
		setCustomAssignmentDetectors(Arrays.asList(detectors));
	}

	public void setCustomAssignmentDetectors(Collection<? extends FieldAssignmentDetector> detectors)
	{
		// Custom detectors go first, then a fresh set of defaults. A non-null list also stops
		// loadDetectors from adding assignment detectors from the .properties files.
		FieldAssignmentDetector[] def_detectors = getDefaultAssignmentDetectors();

		_assignment_detectors = new ArrayList<FieldAssignmentDetector>(detectors.size()+def_detectors.length);
		_assignment_detectors.addAll(detectors);

		Collections.addAll(_assignment_detectors, def_detectors);
	}

	public void overrideAssignmentDetector(FieldAssignmentDetector detector)
	{
		// Null clears the list so the next access reloads it. A detector replaces the whole list,
		// defaults included, with an immutable single-element list.
		if (detector==null)
			_assignment_detectors = null;
		else
			_assignment_detectors = Collections.singletonList(detector);
	}

	public void overrideCustomConfigurationDetectors(@SuppressWarnings("unchecked") FieldConfigurationDetector ... detectors)
	{
		List<FieldConfigurationDetector> customdetectors = null;

		// A null array passes null on, which makes the next access reload the configuration
		// detectors.
		if (detectors!=null)
			customdetectors = Arrays.asList(detectors);

		overrideCustomConfigurationDetectors(customdetectors);
	}

	public void overrideCustomConfigurationDetectors(Collection<? extends FieldConfigurationDetector> detectors)
	{
		// The collection is stored as given and replaces the built-in configuration detectors too.
		_configuration_detectors = detectors;
	}

	public void overrideCustomConfigurationDetector(FieldConfigurationDetector detector)
	{
		if (detector==null)
			_configuration_detectors = null;
		else
			_configuration_detectors = Collections.singletonList(detector);
	}

	private void configFileError(Object source, Exception ex)
	{
		String message = "Error in configuration file " + source;
		
		// Strict contexts throw, wrapping the cause; graceful ones only log and let loading
		// continue.
		if (!_graceful_failures)
			throw new RuntimeException( message, ex );
		
		Debug.log.out(message,ex);
	}

	private void loadDetectors()
	{
		// Null locals mark lists that are already set and must not be rebuilt; rules from files
		// are only added to the lists built here.
		List<FieldAssignmentDetector> assignment_detectors = null;
		List<FieldConfigurationDetector> configuration_detectors = null;

		if (_assignment_detectors==null)
		{
			assignment_detectors = new ArrayList<FieldAssignmentDetector>();
		}

		if (_configuration_detectors==null)
		{
			configuration_detectors = new ArrayList<FieldConfigurationDetector>();

			configuration_detectors.add(new FieldConfigurationMonitor());
			configuration_detectors.add(new ExternallyConfiguredFieldDetector());
			configuration_detectors.add(new ReferenceDigestConfigurator());

			try
			{
				// A failure here goes through configFileError, so in graceful mode the three
				// built-in detectors remain.
				configuration_detectors.addAll(DynamicallyNamedField.parseConfiguration(_prefs.getPreferenceFile(DYNAMICALLY_NAMED_FIELDS_FILE),_graceful_failures));
			}
			catch (Exception ex)
			{
				configFileError(DYNAMICALLY_NAMED_FIELDS_FILE,ex);
			}		       

			// Stored before the custom files are read; the rules added below go into this same
			// list object.
			_configuration_detectors = configuration_detectors;
		}

		Collection<PreferenceFile> files = getCustomDetectors();
		// One defaults object is shared by every file; detector.name is reset per file before that
		// file's Properties chains to it.
		Properties default_props = CustomConfigurationRules.createDefaultRuleProperties(null);

		for (PreferenceFile file : files)
		{
			Exception last_exception = null;
			URL source = file.getSource();
			try
			{
				default_props.setProperty("detector.name", CustomConfigurationRules.getDefaultDetectorName(source));

				Properties props = new Properties(default_props);

				InputStream in = source.openStream();
				try
				{
					props.load(in);
				}
				finally
				{
					in.close();
				}

				// A loaded rule may be an assignment detector, a configuration detector, or both.
				Collection<CustomFieldConfigurationRule> rules = loadDetector(props,this);
				// A rule that is both kinds is added to both lists.
				for (CustomFieldConfigurationRule rule : rules)
				{
					if (assignment_detectors!=null && rule instanceof FieldAssignmentDetector)
						assignment_detectors.add((FieldAssignmentDetector) rule);

					if (configuration_detectors!=null && rule instanceof FieldConfigurationDetector)
						configuration_detectors.add((FieldConfigurationDetector) rule);
				}
			}
			catch (IllegalArgumentException iae)
			{
				// IllegalArgumentException is caught before the wider RuntimeException and logged
				// with its message only.
				Debug.log.out("Error in properties file " + source + ": " + iae.getMessage());
				last_exception = iae;
			}
			catch (RuntimeException re)
			{
				Debug.log.out("Failed to initialize configuration file " + source	, re);
				last_exception = re;
			}	    		
			catch (IOException e)
			{
				Debug.log.out("Could not load properties file " + source,e);
				last_exception = e;
			}

			// Each failing file is reported once. In strict mode the exception aborts the
			// remaining files and leaves _assignment_detectors null.
			if (last_exception != null)
				configFileError( source, last_exception);
		}
		
		if (assignment_detectors != null)
		{
			// Defaults go after the file-based detectors, so custom rules come first.
			Collections.addAll(assignment_detectors, getDefaultAssignmentDetectors());
			_assignment_detectors = assignment_detectors;
		}

		if (configuration_detectors != null)
		{
			_configuration_detectors = configuration_detectors;
		}
	}
	
	public ParserRegistryConfiguration getParserConfiguration()
	{
		if (_parser_config==null)
		{
			// Built once. Assignment detectors that also parse strings are registered as parsers,
			// and the detector list is loaded first if needed.
			_parser_config = new ParserRegistryConfiguration(_prefs,_graceful_failures);
			
			for (Object detector : peekAssignmentDetectorList())
				if (detector instanceof StringParser)
					_parser_config.addParser((StringParser)detector);
		}
		return _parser_config;
	}
}
// *** EOF ***
