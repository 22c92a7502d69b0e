package com.dalvinia.trainer.playback.fields.asm2;

/**
 * The assignment of a field made of the assignments of its children: applying it applies theirs.
 */
public class CompoundFieldAssignment extends Assignment
{
	public CompoundFieldAssignment(FieldAssignmentMap children)
	{
		if (children == null)
			throw new NullPointerException("children");
		_children = children;
	}

	@Override
	public void configureField(AssignmentContext context)
	{
		_children.assignFields(context.getApplicator());
	}

	@Override
	public String toString()
	{
		return "CompoundFieldAssignment of " + _children.size() + " fields";
	}

	private final FieldAssignmentMap _children;
}
