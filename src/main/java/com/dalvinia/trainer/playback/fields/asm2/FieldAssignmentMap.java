package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The assignments found for the fields of a testcase: for each field, the best assignment and its
 * confidence (the assignment is null for a field recorded without one).
 */
public class FieldAssignmentMap
{
	/**
	 * @param concurrent true if several threads add assignments at the same time
	 */
	public FieldAssignmentMap(boolean concurrent)
	{
		Map<FieldFacade, Entry> map = new LinkedHashMap<FieldFacade, Entry>();
		_entries = concurrent ? Collections.synchronizedMap(map) : map;
	}

	/**
	 * Records the best assignment of the collector for the field.
	 */
	public void addAssignment(FieldFacade field, AssignmentCollector collector)
	{
		_entries.put(field, new Entry(collector.getBestAssignment(), collector.getBestConfidence()));
	}

	/**
	 * Adds all assignments of another map.
	 */
	public void mergeAssignments(FieldAssignmentMap other)
	{
		List<Map.Entry<FieldFacade, Entry>> entries = other.snapshot();
		synchronized (_entries)
		{
			for (Map.Entry<FieldFacade, Entry> entry : entries)
				_entries.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Applies the assignments through the applicator; fields whose dependencies are not
	 * configured yet stay queued in it.
	 */
	public void assignFields(FieldAssignmentApplicator applicator)
	{
		for (Map.Entry<FieldFacade, Entry> entry : snapshot())
			if (entry.getValue()._assignment != null)
				applicator.add(entry.getKey(), entry.getValue()._assignment);
		applicator.applySatisfied();
	}

	public int size()
	{
		return _entries.size();
	}

	/**
	 * Returns the fields recorded, in the order they were added.
	 */
	public Set<FieldFacade> getFields()
	{
		synchronized (_entries)
		{
			return Collections.unmodifiableSet(new java.util.LinkedHashSet<FieldFacade>(_entries.keySet()));
		}
	}

	/**
	 * Returns the assignment recorded for the field, or null.
	 */
	public Assignment getAssignment(FieldFacade field)
	{
		Entry entry = _entries.get(field);
		return entry == null ? null : entry._assignment;
	}

	/**
	 * Returns the confidence of the assignment recorded for the field, or null.
	 */
	public AssignmentConfidence getConfidence(FieldFacade field)
	{
		Entry entry = _entries.get(field);
		return entry == null ? null : entry._confidence;
	}

	private List<Map.Entry<FieldFacade, Entry>> snapshot()
	{
		synchronized (_entries)
		{
			return new ArrayList<Map.Entry<FieldFacade, Entry>>(_entries.entrySet());
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder("FieldAssignmentMap[");
		for (Map.Entry<FieldFacade, Entry> entry : snapshot())
			builder.append("\n  ").append(entry.getKey()).append(" <- ").append(entry.getValue()._confidence).append(' ')
				   .append(entry.getValue()._assignment);
		return builder.append(']').toString();
	}

	private static final class Entry
	{
		Entry(Assignment assignment, AssignmentConfidence confidence)
		{
			_assignment = assignment;
			_confidence = confidence;
		}

		final Assignment _assignment;
		final AssignmentConfidence _confidence;
	}

	private final Map<FieldFacade, Entry> _entries;
}
