package com.dalvinia.repository.extended;

import com.dalvinia.repository.RepositoryItemReferrer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The object stream a repository is saved with. Top-level items announce themselves through
 * {@link #getContext()} while they are written, so objects written within them can tell which
 * item they belong to.
 */
public class ExtendedWptObjectOutputStream extends ObjectOutputStream
{
	/**
	 * Tracks the repository items being written, innermost last.
	 */
	public static class WriteContext
	{
		public void startObject(RepositoryItemReferrer item)
		{
			_items.push(item);
		}

		public void finishObject(RepositoryItemReferrer item)
		{
			if (_items.peek() == item)
				_items.pop();
			else
				_items.remove(item);
		}

		private final Deque<RepositoryItemReferrer> _items = new ArrayDeque<RepositoryItemReferrer>();
	}

	public ExtendedWptObjectOutputStream(OutputStream out) throws IOException
	{
		super(out);
	}

	public WriteContext getContext()
	{
		return _context;
	}

	private final WriteContext _context = new WriteContext();
}
