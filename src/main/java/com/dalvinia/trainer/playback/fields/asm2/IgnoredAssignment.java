package com.dalvinia.trainer.playback.fields.asm2;

/**
 * An assignment that leaves the field as it is configured; it keeps the other detectors from
 * assigning the field.
 */
public final class IgnoredAssignment extends Assignment
{
	public static final IgnoredAssignment INSTANCE = new IgnoredAssignment();

	private IgnoredAssignment()
	{
	}

	@Override
	public void configureField(AssignmentContext context)
	{
	}

	@Override
	public String toString()
	{
		return "IgnoredAssignment";
	}
}
