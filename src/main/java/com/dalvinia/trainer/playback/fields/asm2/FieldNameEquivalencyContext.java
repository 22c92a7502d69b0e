package com.dalvinia.trainer.playback.fields.asm2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Families of field names that mean the same thing, e.g. a family "user" holding "username",
 * "login" and "j_username". The rules file has one group of equivalent names per line:
 *
 * <pre>
 * # comment
 * user: username, login, j_username
 * </pre>
 *
 * A family may have several lines (groups); names are compared ignoring case.
 */
public class FieldNameEquivalencyContext
{
	/**
	 * The groups of equivalent names of one family.
	 */
	public static class Equivalency
	{
		Equivalency(String family)
		{
			_family = family;
		}

		public String getFamily()
		{
			return _family;
		}

		/**
		 * Tests whether two names are equal or in the same group of the family.
		 */
		public boolean isEquivalent(String a, String b)
		{
			if (a == null || b == null)
				return false;
			if (a.equals(b))
				return true;
			String la = a.toLowerCase(Locale.ENGLISH);
			String lb = b.toLowerCase(Locale.ENGLISH);
			for (Set<String> group : _groups)
				if (group.contains(la) && group.contains(lb))
					return true;
			return false;
		}

		void addGroup(Set<String> group)
		{
			_groups.add(group);
		}

		List<Set<String>> getGroups()
		{
			return _groups;
		}

		private final String _family;
		private final List<Set<String>> _groups = new ArrayList<Set<String>>();
	}

	/**
	 * Adds the groups read from the rules.
	 */
	public synchronized void loadRules(Reader reader) throws IOException
	{
		BufferedReader in = new BufferedReader(reader);
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				int colon = line.indexOf(':');
				if (colon <= 0)
					throw new IOException("equivalency rule without a family: " + line);
				String family = line.substring(0, colon).trim();
				Set<String> group = new LinkedHashSet<String>();
				for (String name : line.substring(colon + 1).split(","))
					if (!name.trim().isEmpty())
						group.add(name.trim().toLowerCase(Locale.ENGLISH));
				if (!group.isEmpty())
					getOrCreateFamily(family).addGroup(group);
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes the rules in the form {@link #loadRules(Reader)} reads.
	 */
	public synchronized void storeRules(Writer writer) throws IOException
	{
		for (Equivalency family : _families.values())
			for (Set<String> group : family.getGroups())
			{
				writer.write(family.getFamily());
				writer.write(": ");
				boolean first = true;
				for (String name : group)
				{
					if (!first)
						writer.write(", ");
					writer.write(name);
					first = false;
				}
				writer.write(System.lineSeparator());
			}
	}

	/**
	 * Returns the family with the name; a family without rules holds no groups.
	 */
	public synchronized Equivalency getEquivalencyFamily(String family)
	{
		return getOrCreateFamily(family);
	}

	private Equivalency getOrCreateFamily(String family)
	{
		Equivalency equivalency = _families.get(family);
		if (equivalency == null)
		{
			equivalency = new Equivalency(family);
			_families.put(family, equivalency);
		}
		return equivalency;
	}

	private final Map<String, Equivalency> _families = new LinkedHashMap<String, Equivalency>();
}
