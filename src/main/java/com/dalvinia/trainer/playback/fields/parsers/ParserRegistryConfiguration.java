/*
 * Collects custom string parsers from ".properties" files in a preference folder and layers them
 * over the global parser registry. The first call to addParser or getParserRegistry creates both
 * sets and reads every matching file. Each file's properties pick a parser through loadParser, and
 * addParser files it as either a field splitter or a plain parser according to its type.
 * getParserRegistry then wraps the global registry in one layer for each non-empty set. A bad file
 * is logged and skipped, or, when graceful failures are off, raised as a RuntimeException that
 * ends the loading loop.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.playback.fields.FieldConfigurationRules;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class ParserRegistryConfiguration {

	/**
	 * Null until initCustomParsers first runs; holds the parsers that are not PatternizedParser
	 * instances.
	 */
	private Set<StringParser> _custom_parsers;
	private Set<PatternizedParser> _custom_field_splitters;
	private final PreferenceFolder _prefs;
	/**
	 * When false, any failure while reading or building a parser from a file is rethrown instead
	 * of only logged.
	 */
	private final boolean _graceful_failures;

	
	public static final String CUSTOM_PARSER_FILE_SUFFIX = ".properties"; 
	
	public ParserRegistryConfiguration() {
		this(new PreferenceFolder("dfc"), true);
	}
	
	public ParserRegistryConfiguration(PreferenceFolder prefs, boolean gracefulfailures) {
		if(prefs==null) throw new NullPointerException("preference folder");
		_prefs=prefs;
		_graceful_failures=gracefulfailures;
	}

	public Collection<PreferenceFile> getCustomDetectors() {
		return _prefs.listFiles(CUSTOM_PARSER_FILE_SUFFIX);
	}

	public static StringParser loadParser(Properties props) {
		String parser_type = props.getProperty("detector");
		StringParser parser = null;
		// Returns null when the "detector" property names neither known type; loadCustomParsers
		// skips such files.
		if(PatternizedAnonymousUsageDetector.isParserType(parser_type)) {
			parser = new PatternizedAnonymousUsageDetector(props);
		} else if(PatternizedNameAndValueUsageDetector.isParserType(parser_type)) {
			parser = new PatternizedNameAndValueUsageDetector(props);
		}
		return parser;
	}
	
	private void configFileError(URL source, Exception ex) { 
		if(!_graceful_failures) {
			throw new RuntimeException("Error in properties file "+source, ex);
		}
	}
	
	private void loadCustomParsers() {
		Collection<PreferenceFile> files = getCustomDetectors();
		for(PreferenceFile file : files) {
			// Starts from the default detector properties for this file, and the file's own keys
			// are loaded on top of them.
			Properties props = FieldConfigurationRules.createDefaultDetectorProperties(file);
			Exception last_exception = null;
			URL source = file.getSource();
			try {
				InputStream in = source.openStream();
				try {
					props.load(in);
				} finally {
					in.close();
				}
				StringParser parser = loadParser(props);
				if(parser!=null) { 
					addParser(parser);
				}
			} catch(IllegalArgumentException iae) {
				Debug.log.out("Error in properties file "+source+": "+iae.getMessage());
				last_exception = iae;
			} catch(RuntimeException re) {
				Debug.log.out("Failed to initialize configuration file "+source, re);
				last_exception = re;
			} catch(IOException e)  {
				Debug.log.out("Could not load properties file "+source, e);
				last_exception = e;
			}
			if(last_exception!=null) {
				configFileError(source, last_exception);
			}
		}
	}

	public void addParser(StringParser parser) {
		initCustomParsers();
		if(parser instanceof PatternizedParser) {
			_custom_field_splitters.add((PatternizedParser)parser);
		} else {
			_custom_parsers.add(parser);
		}
	}
	
	private void initCustomParsers() {
		// Both sets are created before loadCustomParsers runs because it calls addParser, which
		// calls back here; with the sets already non-null that inner call returns at once instead
		// of recursing.
		if(_custom_parsers==null || _custom_field_splitters==null) {
			_custom_parsers = new HashSet<StringParser>();
			_custom_field_splitters = new HashSet<PatternizedParser>();	
			loadCustomParsers();			
		}
	}
	
	public ParserRegistry getParserRegistry() {
		initCustomParsers();
		ParserRegistry registry = ParserRegistry.getGlobalParserRegistry();
		// Plain parsers wrap the global registry first and field splitters go outermost; when both
		// sets are empty the global registry itself is returned.
		if(!_custom_parsers.isEmpty()) {
			registry = new InheritableParserRegistry(
				registry,
				Collections.emptySet(),
				_custom_parsers);
		}
		if(!_custom_field_splitters.isEmpty()) {
			registry = new FieldSplitterRegistry(registry, _custom_field_splitters);
		}
		return registry;
	}
	
}
