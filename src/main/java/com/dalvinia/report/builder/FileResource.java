package com.dalvinia.report.builder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * A static file of a report (image, style sheet, template), taken from the report resources on the
 * class path or from a given file.
 */
public class FileResource extends ReportResource {

	/** A file of the report resources on the class path. */
	public FileResource(CompoundReport report, String name) {
		this(report, name, null);
	}

	/** A file taken from the file system, for example a custom logo. */
	public FileResource(CompoundReport report, String name, File source) {
		super(report, name);
		_source = source;
	}

	/** Whether the report resources on the class path hold a file with the name. */
	public static boolean fileExists(String name) {
		return findResource(name) != null;
	}

	/** The location of the file in the report resources, or null. */
	public static URL findResource(String name) {
		if (name == null)
			return null;
		return FileResource.class.getClassLoader().getResource(RESOURCE_FOLDER + name);
	}

	/** The file given for this resource, or null for a class path resource. */
	public File getSourceFile() {
		return _source;
	}

	@Override
	public String getUrl() {
		if (_source != null) {
			String file_name = _source.getName();
			int dot = file_name.lastIndexOf('.');
			return dot >= 0 ? getName() + file_name.substring(dot) : getName();
		}
		return getName();
	}

	/** Opens the content of the file, or returns null when it does not exist. */
	public InputStream openStream() throws IOException {
		if (_source != null)
			return _source.exists() ? Files.newInputStream(_source.toPath()) : null;
		URL url = findResource(getName());
		return url == null ? null : url.openStream();
	}

	/** Folder of the report resources on the class path. */
	public static final String RESOURCE_FOLDER = "com/dalvinia/report/resources/";

	private final File _source;
}
