/*
 * Writes session logs to disk as nested folders: a test folder under the root, named by the
 * current time, holds numbered testcase folders, each holding one log file per virtual user with
 * numbered content files beside it. Test and testcase folders are created when their objects are
 * built, so a child's folder can always be placed in them. A user's log is opened on its first
 * event and flushed after each line.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedTest;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.model.testarchive.TestArchive;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps session logs in folders: root/test-&lt;time&gt;/bc-&lt;n&gt;/vu-&lt;n&gt;.log, and the
 * content of messages next to the log of their user.
 */
public class TestArchiveDiskImpl implements TestArchive
{
	public TestArchiveDiskImpl(File root)
	{
		_root = root;
	}

	@Override
	public ArchivedTest createTest()
	{
		// If the timestamped folder already exists, for example when two tests start within the
		// same second, suffixes -2, -3 and so on are tried until a free name is found.
		String name = "test-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
		File folder = new File(_root, name);
		for (int i = 2; folder.exists(); i++)
			folder = new File(_root, name + "-" + i);
		return new DiskTest(folder);
	}

	private static File makeFolder(File folder)
	{
		// mkdirs also creates missing parents, so the root need not exist yet; an existing
		// directory is reused.
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IllegalStateException("unable to create session log folder " + folder);
		return folder;
	}

	private static final class DiskTest implements ArchivedTest
	{
		DiskTest(File folder)
		{
			_folder = makeFolder(folder);
		}

		@Override
		public ArchivedBC createBC()
		{
			// Numbering starts at 1, and the atomic counter keeps names distinct when several
			// threads create testcases at once.
			return new DiskBC(new File(_folder, "bc-" + _count.incrementAndGet()));
		}

		private final File _folder;
		private final AtomicInteger _count = new AtomicInteger();
	}

	private static final class DiskBC implements ArchivedBC
	{
		DiskBC(File folder)
		{
			_folder = makeFolder(folder);
		}

		@Override
		public ArchivedVU createVU()
		{
			return new DiskVU(_folder, "vu-" + _count.incrementAndGet());
		}

		private final File _folder;
		private final AtomicInteger _count = new AtomicInteger();
	}

	private static final class DiskVU implements ArchivedVU
	{
		DiskVU(File folder, String name)
		{
			_folder = folder;
			_name = name;
		}

		@Override
		public synchronized void logEvent(String event) throws IOException
		{
			// The log is opened in append mode, so a user that never logs leaves no file, and an
			// event after close continues the same file.
			if (_log == null)
				_log = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(_folder, _name + ".log"), true),
						StandardCharsets.UTF_8));
			_log.write(_format.format(new Date()));
			_log.write(' ');
			_log.write(event);
			_log.write(System.lineSeparator());
			_log.flush();
		}

		@Override
		public synchronized void logContent(String title, byte[] content) throws IOException
		{
			// Content files are numbered per user, as vu-3-1.txt then vu-3-2.txt, and an existing
			// file of that name is overwritten.
			File file = new File(_folder, _name + "-" + (++_contents) + ".txt");
			try (FileOutputStream out = new FileOutputStream(file))
			{
				out.write(content);
			}
			logEvent(title + " -> " + file.getName());
		}

		@Override
		public synchronized void close() throws IOException
		{
			if (_log != null)
				_log.close();
			_log = null;
		}

		private final File _folder;
		private final String _name;
		private Writer _log;
		private int _contents;
		/**
		 * SimpleDateFormat is not thread-safe, so each user keeps its own and uses it only inside
		 * the synchronized methods.
		 */
		private final SimpleDateFormat _format = new SimpleDateFormat("HH:mm:ss.SSS");
	}

	private final File _root;
}
