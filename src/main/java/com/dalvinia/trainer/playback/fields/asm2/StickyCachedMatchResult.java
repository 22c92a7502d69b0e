/*
 * Runs a regex over the content once and caches the groups of every match, so CachedMatcher can
 * replay them without matching again. For each match it also stores how many times that match's
 * sticky group values have occurred so far, counting from 1. When decoders are given, the decoded
 * form of each non-sticky group is indexed to the numbers of the matches that contain it.
 * IndexedCachedMatcher uses this index to visit only those matches.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.encoding.IVariableDecoder;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StickyCachedMatchResult {
	public StickyCachedMatchResult(Pattern pattern, boolean[] sticky_groups, String content, Set<IVariableDecoder> decoders) {
		if (decoders != null)
			_index = new HashMap<String, Set<Integer>>();
		
		final Matcher m = pattern.matcher(content);
		final HashMap<List<String>, Integer> indexed_match_counts = new HashMap<List<String>, Integer>();
		while (m.find()) {
			final List<String> groups = new ArrayList<String>(m.groupCount() +1);  // convenience equals(), etc..
			// This is the position the match will take in _groups, because the match is appended
			// only after the group loop.
			int index_number = _groups.size();
			for (int i = 0; i <= m.groupCount(); i++) {
				groups.add(m.group(i));
				// Groups past the end of sticky_groups count as non-sticky, and groups that did
				// not take part in the match are not indexed.
				if (decoders != null && m.group(i) != null && (sticky_groups.length <= i || !sticky_groups[i]))
				for (IVariableDecoder decoder : decoders) {
					final String index_key = decoder.toDecodedForm(CharBuffer.wrap(m.group(i))).toString();
					Set<Integer> match_indexes = _index.get(index_key);
					if (match_indexes == null) {
						match_indexes = new HashSet<Integer>();
					}
					match_indexes.add(index_number);
					_index.put(index_key, match_indexes);
				}
			}
			// The count is taken per match, in content order, so the third match that shares
			// earlier sticky values gets 3.
			final Integer match_count = increment(m, sticky_groups, indexed_match_counts);
			_groups.add(groups);
			_sticky_match_index.add(match_count);
		}
	}

	class CachedMatcher {
		public boolean find() {
			// The index starts at -1, so the first find() moves to match 0.
			_match_index++;
			if (_match_index < _groups.size())
				return true;
			else
				return false;
		}

		/** Utility access that costs little */
		@SuppressWarnings("unused")
		public int getIndex() {
			// Returns the 1-based occurrence count of this match's sticky values.
			return _sticky_match_index.get(_match_index);
		}

		public String group(int i) {
			return _groups.get(_match_index).get(i);
		}
		protected int _match_index = -1;
	}

	class IndexedCachedMatcher extends CachedMatcher {
		IndexedCachedMatcher(String key) {
			final Set<Integer> match_indexes = _index.get(key);
			if (match_indexes != null)
				_match_indexes = match_indexes.iterator();
		}

		@Override
		public boolean find() {
			// An unknown key has no iterator, so nothing is found.
			if (_match_indexes == null)
				return false;
			if (!_match_indexes.hasNext())
				return false;
			// The indexes come from a HashSet, so matches are not guaranteed to be visited in
			// content order.
			_match_index = _match_indexes.next();
			return true;
		}
		
		private Iterator<Integer> _match_indexes;
	}

	/**
	 * Keys the count on the values of the sticky groups only. With sticky_groups {false, true} and
	 * group 1 equal to "a", "b", "a" across three matches, the results are 1, 1, 2. Index 0 is the
	 * whole match.
	 */
	private static Integer increment(Matcher m, boolean[] sticky_groups, HashMap<List<String>, Integer> match_counts) {
		final List<String> stickies = new ArrayList<String>();
		for (int i = 0; i < sticky_groups.length; i++) {
			if (sticky_groups[i])
				stickies.add(m.group(i));
		}
		Integer i = match_counts.get(stickies);
		if (i == null) {
			i = new Integer(1);
		} else {
			i = i + 1;
		}
		match_counts.put(stickies, i);
		return i;
	}

	/**
	 * One list of groups per match, where element 0 is the whole match and the rest follow group
	 * numbering.
	 */
	private List<List<String>> _groups = new ArrayList<List<String>>();
	/**
	 * Parallel to _groups, this holds the sticky occurrence count returned by increment.
	 */
	private List<Integer> _sticky_match_index = new ArrayList<Integer>();
	/**
	 * If present - the HashMap values are sets of the match indexes related to this particular decoded value.
	 * Matches index 0 - _groups.size()
	 */
	private HashMap<String, Set<Integer>> _index = null;
}
