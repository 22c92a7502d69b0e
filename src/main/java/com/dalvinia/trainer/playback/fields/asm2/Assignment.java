package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

/**
 * How a field gets its value during playback, as a detector found it. Applying an assignment first
 * prepares what its source needs (e.g. an extractor on the transaction whose response holds the
 * value), once for all fields the assignment is made to, then configures the source of each field.
 * Equal assignments made to several fields are applied once and share their preparations.
 */
public abstract class Assignment
{
	/**
	 * Configures the source of the context's field.
	 */
	public abstract void configureField(AssignmentContext context);

	/**
	 * Prepares what the source of the fields needs; called once, before the first field is
	 * configured.
	 */
	public void initalizeSourcePrerequisites(AssignmentContext context)
	{
	}

	/**
	 * Returns the fields that must be configured before this assignment is applied.
	 */
	public Set<FieldFacade> getDependancies()
	{
		return Collections.emptySet();
	}
}
