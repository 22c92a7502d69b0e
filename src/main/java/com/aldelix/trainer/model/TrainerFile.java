package com.aldelix.trainer.model;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.param.DataSet;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.extended.ExtendedWptObjectInputStream;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The content of a repository file: testcases, browser testcases, datasets, load profiles and
 * load test results. The file holds a short header (a marker and the format version) followed by
 * the compressed, serialized content.
 */
public class TrainerFile implements Serializable
{
	/**
	 * The datasets of a repository.
	 */
	public static class ParameterList extends Vector<DataSet>
	{
		public DataSet getDataSet(String name)
		{
			for (DataSet set : this)
				if (set.getName().equals(name))
					return set;
			return null;
		}

		public void addParameters(DataSet set)
		{
			addElement(set);
		}

		public void removeParameters(DataSet set)
		{
			removeElement(set);
		}

		private static final long serialVersionUID = 1L;
	}

	/**
	 * The load profiles of a repository.
	 */
	public static class ProfileList extends Vector<LoadProfile>
	{
		public LoadProfile getLoadProfile(String name)
		{
			for (LoadProfile profile : this)
				if (profile.getName().equals(name))
					return profile;
			return null;
		}

		private static final long serialVersionUID = 1L;
	}

	public TrainerFile()
	{
	}

	public Vector<HTTPTestCase> getTestCases()
	{
		return _testcases;
	}

	public List<SteppedTestcase> getBrowserTestcases()
	{
		return _browser_testcases;
	}

	public ParameterList getParameters()
	{
		return _parameters;
	}

	public ProfileList getProfiles()
	{
		return _profiles;
	}

	public List<LoadtestResult> getLoadtestResults()
	{
		return _results;
	}

	/**
	 * Returns the format version of the file this content was read from (the current version for
	 * content not read from a file).
	 */
	public int getVersion()
	{
		return _version;
	}

	public static int getCurrentVersion()
	{
		return CURRENT_VERSION;
	}

	/**
	 * Replaces the content with the content of the file.
	 *
	 * @param listener told about the bytes read, or null
	 */
	@SuppressWarnings("unchecked")
	public void restoreFromDisk(File file, final FileInputProgressListener listener) throws IOException, ClassNotFoundException
	{
		final long length = file.length();
		try (InputStream raw = new FileInputStream(file))
		{
			InputStream counted = new FilterInputStream(new BufferedInputStream(raw))
			{
				@Override
				public int read() throws IOException
				{
					int b = super.read();
					if (b >= 0)
						count(1);
					return b;
				}

				@Override
				public int read(byte[] buffer, int offset, int len) throws IOException
				{
					int n = super.read(buffer, offset, len);
					if (n > 0)
						count(n);
					return n;
				}

				private void count(int n)
				{
					_total += n;
					if (listener != null)
						listener.bytesRead(n, (int) Math.min(_total, Integer.MAX_VALUE), length);
				}

				private long _total;
			};
			DataInputStream header = new DataInputStream(counted);
			if (header.readInt() != MAGIC)
				throw new StreamCorruptedException(file + " is not a repository file");
			int version = header.readInt();
			if (version > CURRENT_VERSION)
				throw new IOException(file + " was saved by a newer version (format " + version + ")");
			ExtendedWptObjectInputStream in = new ExtendedWptObjectInputStream(new GZIPInputStream(counted, BUFFER_SIZE));
			_testcases = (Vector<HTTPTestCase>) in.readObject();
			_browser_testcases = (List<SteppedTestcase>) in.readObject();
			_parameters = (ParameterList) in.readObject();
			_profiles = (ProfileList) in.readObject();
			_results = (List<LoadtestResult>) in.readObject();
			_version = version;
		}
	}

	/**
	 * Writes the content to the file, replacing it.
	 *
	 * @param listener told when the save starts (0%) and is done (100%), or null
	 */
	public void saveToDisk(File file, iProcessListener listener) throws IOException
	{
		if (listener != null)
			listener.processEvent(new ProcessEvent(this, 0, 0, file.getPath()));
		try (FileOutputStream raw = new FileOutputStream(file))
		{
			DataOutputStream header = new DataOutputStream(new BufferedOutputStream(raw, BUFFER_SIZE));
			header.writeInt(MAGIC);
			header.writeInt(CURRENT_VERSION);
			GZIPOutputStream zip = new GZIPOutputStream(header, BUFFER_SIZE);
			ExtendedWptObjectOutputStream out = new ExtendedWptObjectOutputStream(zip);
			out.writeObject(_testcases);
			out.writeObject(_browser_testcases);
			out.writeObject(_parameters);
			out.writeObject(_profiles);
			out.writeObject(_results);
			out.flush();
			zip.finish();
			header.flush();
			raw.getFD().sync();
		}
		if (listener != null)
			listener.processEvent(new ProcessEvent(this, 0, 100, file.getPath()));
	}

	private Vector<HTTPTestCase> _testcases = new Vector<HTTPTestCase>();
	private List<SteppedTestcase> _browser_testcases = new ArrayList<SteppedTestcase>();
	private ParameterList _parameters = new ParameterList();
	private ProfileList _profiles = new ProfileList();
	private List<LoadtestResult> _results = new ArrayList<LoadtestResult>();
	private int _version = CURRENT_VERSION;

	/** "WPT" followed by a format byte. */
	private static final int MAGIC = 0x57505401;
	private static final int CURRENT_VERSION = 1;
	private static final int BUFFER_SIZE = 64 * 1024;
	private static final long serialVersionUID = 1L;
}
