package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies assignments to their fields. An assignment is applied once the fields it depends on are
 * configured (or are not going to be). Equal assignments share one context: their prerequisites
 * are initialized once and they read the same variable. A failing assignment is logged and skipped.
 */
public class FieldAssignmentApplicator
{
	public FieldAssignmentApplicator()
	{
	}

	/**
	 * Queues an assignment of a field.
	 */
	void add(FieldFacade field, Assignment assignment)
	{
		_pending.add(new Pending(field, assignment));
	}

	/**
	 * Applies every queued assignment whose dependencies are satisfied, until none is left that
	 * can be applied.
	 */
	void applySatisfied()
	{
		if (_applying)
			return;
		_applying = true;
		try
		{
			boolean progress = true;
			while (progress)
			{
				progress = false;
				for (Pending pending : new ArrayList<Pending>(_pending))
				{
					if (!_pending.contains(pending) || !isSatisfied(pending))
						continue;
					_pending.remove(pending);
					apply(pending);
					progress = true;
				}
			}
		}
		finally
		{
			_applying = false;
		}
	}

	/**
	 * Applies the assignments left, whose dependencies cannot be satisfied (e.g. assignments
	 * that depend on each other).
	 */
	public void resolveWithUnsatisfiedDependencies()
	{
		applySatisfied();
		while (!_pending.isEmpty())
		{
			apply(_pending.remove(0));
			applySatisfied();
		}
	}

	private boolean isSatisfied(Pending pending)
	{
		for (FieldFacade dependency : pending._assignment.getDependancies())
		{
			if (dependency == null || _configured.contains(dependency))
				continue;
			for (Pending other : _pending)
				if (other != pending && dependency.equals(other._field))
					return false;
		}
		return true;
	}

	private void apply(Pending pending)
	{
		AssignmentContext context = _contexts.get(pending._assignment);
		boolean first = context == null;
		if (first)
		{
			context = new AssignmentContext(this, pending._assignment);
			_contexts.put(pending._assignment, context);
		}
		context.setField(pending._field);
		_configured.add(pending._field);
		if (_failed.contains(context))
			return;
		Assignment assignment = context.getAssignment();
		try
		{
			if (first)
				assignment.initalizeSourcePrerequisites(context);
		}
		catch (RuntimeException re)
		{
			Debug.log.out("FieldAssignmentApplicator - unable to prepare " + assignment + " for " + pending._field, re);
			_failed.add(context);
			return;
		}
		try
		{
			assignment.configureField(context);
		}
		catch (RuntimeException re)
		{
			Debug.log.out("FieldAssignmentApplicator - unable to apply " + assignment + " to " + pending._field, re);
		}
	}

	/**
	 * Returns a variable name made from the suggestion that no other assignment uses.
	 */
	synchronized String allocateVariableName(String suggestion)
	{
		StringBuilder builder = new StringBuilder();
		if (suggestion != null)
			for (int i = 0; i < suggestion.length() && builder.length() < MAX_NAME_LENGTH; i++)
			{
				char c = suggestion.charAt(i);
				builder.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
			}
		String base = builder.length() == 0 ? "asm_variable" : builder.toString();
		String name = base;
		for (int n = 2; _variable_names.contains(name); n++)
			name = base + "_" + n;
		_variable_names.add(name);
		return name;
	}

	private static final class Pending
	{
		Pending(FieldFacade field, Assignment assignment)
		{
			_field = field;
			_assignment = assignment;
		}

		final FieldFacade _field;
		final Assignment _assignment;
	}

	private static final int MAX_NAME_LENGTH = 64;
	private final List<Pending> _pending = new ArrayList<Pending>();
	private final Set<FieldFacade> _configured = new HashSet<FieldFacade>();
	private final Map<Assignment, AssignmentContext> _contexts = new HashMap<Assignment, AssignmentContext>();
	private final Set<AssignmentContext> _failed = new HashSet<AssignmentContext>();
	private final Set<String> _variable_names = new HashSet<String>();
	private boolean _applying;
}
